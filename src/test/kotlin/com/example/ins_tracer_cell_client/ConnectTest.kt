/*
 * Robolectric tests of the Connect page, with its permissions granted before each test. A scanned
 * tracer is listed as one row showing its name and address, and tapping it goes through the
 * connection to Status, which shows that name. With the adapter turned off, the page shows the
 * plz_bluetooth toast and lists nothing.
 */
package com.example.ins_tracer_cell_client

import android.Manifest
import android.widget.ListView
import android.widget.TextView
import com.example.ins_tracer_cell_client.page.Connect
import com.example.ins_tracer_cell_client.page.Status
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConnectTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * These are the three permissions Connect asks for from Android 12 on, so scan() gets past its
     * permission check.
     */
    @Before
    fun grantPermissions() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)

    @Test
    fun scannedTracerIsListedAndTappingItOpensStatusWithItsName() {
        standInTracer()

        val connect = open<Connect>()
        val list = connect.findViewById<ListView>(R.id.selectDeviceList)
        assertEquals(1, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        assertEquals("TRACER-0042", row.findViewById<TextView>(R.id.textViewName).text.toString())
        assertEquals("00:11:22:33:44:55", row.findViewById<TextView>(R.id.textViewItem).text.toString())

        shadowOf(list).performItemClick(0)
        // Lets the connection, discovery and SERVICES_DISCOVERED broadcast run; the page's
        // receiver then starts Status.
        idle()
        val next = shadowOf(connect).nextStartedActivity
        assertEquals(Status::class.java.name, next.component!!.className)
        // Opens Status with the same intent the Connect page sent.
        val status = open(Status::class.java, next)
        assertEquals("TRACER-0042", status.findViewById<TextView>(R.id.status_sn).text.toString())
    }

    @Test
    fun bluetoothOffIsToldAndNothingIsScanned() {
        standInTracer()
        // Turned off after the tracer is set up, so scan() stops at the isEnabled check before the
        // permission check.
        shadowOf(app.getSystemService(android.bluetooth.BluetoothManager::class.java).adapter).setEnabled(false)

        val connect = open<Connect>()
        assertEquals(app.getString(R.string.plz_bluetooth), ShadowToast.getTextOfLatestToast())
        // scan() returned before clearing or starting anything, so the adapter holds no rows.
        assertEquals(0, connect.findViewById<ListView>(R.id.selectDeviceList).adapter.count)
    }
}
