package com.example.ins_tracer_cell_client

import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import com.example.ins_tracer_cell_client.bluetooth.bluetoothGatt
import com.example.ins_tracer_cell_client.page.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StatusTest {

    @Test
    fun pinCodeAndCustomIdAreSentAsOneFrame() {
        val tracer = connectedTracer()
        val page = open<Status>()
        page.findViewById<EditText>(R.id.status_pin_code).setText("12ab5f")
        page.findViewById<EditText>(R.id.status_custom_id).setText("0123456789")
        page.findViewById<ImageButton>(R.id.send_conf).performClick()
        // The frame is 7003, then the PIN upper-cased, then the ten ID digits as written, then ten
        // zero bytes.
        assertEquals("700312AB5F012345678900000000000000000000", tracer.lastWritten)
    }

    @Test
    fun pinCodeAloneIsSentWithAToastAboutTheCustomId() {
        val tracer = connectedTracer()
        val page = open<Status>()
        page.findViewById<EditText>(R.id.status_pin_code).setText("1g2h3456")
        // The field keeps hex digits only and at most six characters: the first six characters of
        // 1g2h3456 give 1234.
        assertEquals("1234", page.findViewById<EditText>(R.id.status_pin_code).text.toString())
        page.findViewById<EditText>(R.id.status_pin_code).setText("A1B2C3")
        page.findViewById<EditText>(R.id.status_pin_code).text.append("7")
        // A seventh character is refused once the field holds six.
        assertEquals("A1B2C3", page.findViewById<EditText>(R.id.status_pin_code).text.toString())
        page.findViewById<EditText>(R.id.status_custom_id).setText("12345")
        page.findViewById<ImageButton>(R.id.send_conf).performClick()
        // A five-digit custom ID is not sent; only the PIN frame goes out, and a toast explains
        // why.
        assertEquals("7003A1B2C3", tracer.lastWritten)
        assertEquals("Custom ID invalid and not write, please make sure to enter 10 digits", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun disconnectClosesTheLinkAndThePage() {
        connectedTracer()
        val page = open<Status>()
        page.findViewById<Button>(R.id.status_disconnect).performClick()
        assertNull(bluetoothGatt)
        assertTrue(page.isFinishing)
    }
}
