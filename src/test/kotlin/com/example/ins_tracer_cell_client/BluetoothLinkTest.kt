/*
 * Robolectric tests of the path between the Bluetooth link and the pages. Once connected, the link
 * has written the notification-enable value, and a frame given to Helper.writeCMD is then written
 * as uppercase hex. A notified value reaches local listeners as uppercase hex and sets a control
 * on the open page. Losing the link finishes the open page, clears the shared GATT and makes a
 * page opened afterwards finish at once.
 */
package com.example.ins_tracer_cell_client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Spinner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.ins_tracer_cell_client.bluetooth.bluetoothGatt
import com.example.ins_tracer_cell_client.helper.Helper
import com.example.ins_tracer_cell_client.page.Connect
import com.example.ins_tracer_cell_client.page.Other_Setup
import com.example.ins_tracer_cell_client.page.Profile_Management
import com.example.ins_tracer_cell_client.page.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BluetoothLinkTest {

    @Test
    fun linkTurnsNotificationsOnAndWriteCmdFrameReachesTheGatt() {
        val tracer = connectedTracer()
        assertTrue(Connect.bluetoothService!!.isConnected())
        // "0100" is the descriptor value that onServicesDiscovered writes to turn notifications
        // on.
        assertEquals("0100", tracer.lastWritten)

        Helper.writeCMD("0109030302f508600F", RuntimeEnvironment.getApplication())
        // The frame is passed with lowercase "f5" and comes out uppercase.
        assertEquals("0109030302F508600F", tracer.lastWritten)
    }

    @Test
    fun notifiedValueReachesTheOpenPageAsHex() {
        val tracer = connectedTracer()
        val received = mutableListOf<String>()
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")!!)
            }
        }, IntentFilter("com.example.bluetooth.le.ACTION_DATA_AVAILABLE"))
        val page = open<Other_Setup>()

        // Sent in lowercase; notified() re-encodes the bytes with %02X, so listeners receive
        // uppercase.
        tracer.notify("010a0383017f0446000000")
        assertEquals(listOf("010A0383017F0446000000"), received)
        assertEquals(2, page.findViewById<Spinner>(R.id.other_setup_tilt).selectedItemPosition)
    }

    @Test
    fun lostLinkClosesTheOpenPageAndAPageResumedWithoutLink() {
        val tracer = connectedTracer()
        val status = open<Status>()
        // The disconnect makes the callback call close() before broadcasting, so the assertions
        // below already see a null GATT and a disconnected state.
        tracer.drop()
        assertTrue(status.isFinishing)
        assertFalse(Connect.bluetoothService!!.isConnected())
        assertNull(bluetoothGatt)

        // No new connection is made, so this page opens without a link and finishes right away.
        val profile = open<Profile_Management>()
        assertTrue(profile.isFinishing)
    }
}
