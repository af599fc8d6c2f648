package com.example.ins_tracer_cell_client

import android.Manifest
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.example.ins_tracer_cell_client.page.Connect
import com.example.ins_tracer_cell_client.page.Status
import com.example.ins_tracer_cell_client.stubs.TracerStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectTest {

    @Test
    fun scannedTracerIsListedAndTappingItOpensStatusWithItsName() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        TracerStandIn(app, "TRACER-0042", "00:11:22:33:44:55")

        val connect = Robolectric.buildActivity(Connect::class.java).setup().get()
        val list = connect.findViewById<ListView>(R.id.selectDeviceList)
        assertEquals(1, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        assertEquals("TRACER-0042", row.findViewById<TextView>(R.id.textViewName).text.toString())
        assertEquals("00:11:22:33:44:55", row.findViewById<TextView>(R.id.textViewItem).text.toString())

        shadowOf(list).performItemClick(0)
        shadowOf(Looper.getMainLooper()).idle()

        val next = shadowOf(connect).nextStartedActivity
        assertEquals(Status::class.java.name, next.component!!.className)
        val status = Robolectric.buildActivity(Status::class.java, next).setup().get()
        assertEquals("TRACER-0042", status.findViewById<TextView>(R.id.status_sn).text.toString())
    }
}
