package com.example.ins_tracer_cell_client

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.example.ins_tracer_cell_client.page.Events_Setup
import com.example.ins_tracer_cell_client.page.Location_Setup
import com.example.ins_tracer_cell_client.page.Motion_Setup
import com.example.ins_tracer_cell_client.page.Other_Setup
import com.example.ins_tracer_cell_client.page.Transmission_Setup
import com.example.ins_tracer_cell_client.stubs.TracerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SetupPagesTest {

    /**
     * Built per test, since JUnit makes a new instance for each; connectedTracer also pauses pages
     * left open by earlier tests.
     */
    private val tracer = connectedTracer()
    /**
     * Frames the app writes after a write answer: done after a success and failed after a failure.
     */
    private val done = "010903020000000000040002010208020208020000FF00FF00"
    private val failed = "010903020000000000040002010208020208020000FFFF0000"

    /**
     * Idling after the click lets whatever the click posted to the main looper run before the test
     * looks at the result.
     */
    private fun View.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    private fun View.select(id: Int, position: Int) {
        findViewById<Spinner>(id).setSelection(position)
        idle()
    }

    private fun View.selected(id: Int) = findViewById<Spinner>(id).selectedItemPosition

    /** Delivers a read reply and waits until the page takes user changes again. */
    private fun TracerStandIn.read(reply: String) {
        notify(reply)
        // idle(250) moves the looper clock on by 250 ms, so tasks delayed by up to that much run
        // as well.
        idle(250)
    }

    /** A write answer's dialog text and the frame it writes, for a success and a failure answer. */
    private fun assertWriteAnswers(success: String, failure: String, failureText: String) {
        // Both answers go to the same open page; dialogText reads the dialog shown last, so each
        // check sees the dialog for its own answer.
        tracer.notify(success)
        assertEquals("Command done", dialogText())
        assertEquals(done, tracer.lastWritten)
        tracer.notify(failure)
        assertEquals(failureText, dialogText())
        assertEquals(failed, tracer.lastWritten)
    }

    /**
     * Collects the text of every TextView in a view tree, depth first; buttons are included
     * because Button extends TextView.
     */
    private fun texts(view: View): List<String> = if (view is ViewGroup) {
        (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    } else listOfNotNull((view as? TextView)?.text?.toString())

    @Test
    fun locationSetupReadsChangesAndSends() {
        val page = open<Location_Setup>().window.decorView
        tracer.read("010A038302F508" + "4000" + "00000000" + "02D0" + "600F" + "0".repeat(22) + "0E10" + "0000")
        assertEquals(2, page.selected(R.id.location_setup_stop_mode))
        assertEquals(2, page.selected(R.id.location_setup_motion_mode))
        page.click(R.id.location_setup_gps)
        page.select(R.id.location_setup_stop_mode, 4)
        page.click(R.id.send_conf)
        // Expected after ticking GPS and moving stop mode from 2 to 4; the tail after the 22 zeros
        // matches the read reply.
        assertEquals("0109030402F588C00000000000FFFF" + "C00000000000" + "0B40" + "608F0000000000000000000000FFFF0000" +
            "0".repeat(22) + "0E10" + "0000", tracer.lastWritten)
    }

    @Test
    fun locationSetupWriteAnswers() {
        open<Location_Setup>()
        assertWriteAnswers("010A038402F5006000", "01E0A6F36A36D6ADED", "Failed to write param F5")
    }

    @Test
    fun transmissionSetupReadsChangesAndSends() {
        val page = open<Transmission_Setup>().window.decorView
        tracer.read("010A038303" + "3701" + "04" + "3D02" + "05A0" + "F804" + "0078" + "0B40")
        assertEquals(1, page.selected(R.id.transmission_setup_motion_mode))
        assertEquals(1, page.selected(R.id.transmission_setup_stop_mode))
        page.click(R.id.transmission_setup_lteM)
        page.select(R.id.transmission_setup_motion_mode, 3)
        page.click(R.id.send_conf)
        assertEquals("0109030403" + "370100" + "F80405A00B40" + "3D020B40", tracer.lastWritten)
    }

    @Test
    fun transmissionSetupWriteAnswers() {
        open<Transmission_Setup>()
        assertWriteAnswers("010A0384033700F8003D00", "01940FB3C2B22B4FE0F21B", "Failed to write param 37")
    }

    @Test
    fun motionSetupReadsChangesAndSends() {
        val page = open<Motion_Setup>().window.decorView
        tracer.read("010A038301600F" + "00" + "05" + "0".repeat(14) + "012C" + "0000" + "0258")
        assertEquals(1, page.selected(R.id.motion_start))
        assertEquals(2, page.selected(R.id.motion_stop))
        page.click(R.id.motion_setup_high)
        page.click(R.id.send_conf)
        assertEquals("0109030401608F00FF00000000000000FFFF0000FFFF" + "0001" + "0".repeat(14) + "012C" + "0000" + "0258",
            tracer.lastWritten)
    }

    @Test
    fun motionSetupWriteAnswers() {
        open<Motion_Setup>()
        assertWriteAnswers("010A0384016000", "010A03840160FF", "Failed to write param 60")
    }

    @Test
    fun eventsSetupReadsChangesAndSends() {
        val page = open<Events_Setup>().window.decorView
        tracer.read("010A038302F508" + "00" + "D9" + "0".repeat(12) + "F404" + "000000" + "05")
        // Listed in the same order as the expected flags on the next line.
        val checked = listOf(R.id.start_loc, R.id.stop_loc, R.id.chocs_loc, R.id.theft_loc, R.id.start_lte, R.id.stop_lte, R.id.tilt_lte)
            .map { page.findViewById<CheckBox>(it).isChecked }
        assertEquals(listOf(true, false, true, true, true, true, false), checked)
        page.click(R.id.theft_loc)
        page.click(R.id.send_conf)
        // theft_loc was checked, so the click clears it: the byte read as D9 is sent as 99, which
        // differs by the 0x40 bit alone.
        assertEquals("0109030402F58800FF000000000000" + "0099" + "000000000000" + "F484000000FF000000" + "05", tracer.lastWritten)
    }

    @Test
    fun eventsSetupWriteAnswers() {
        open<Events_Setup>()
        assertWriteAnswers("010A038402F500F400", "01F48B39576FEA8535", "Failed to write param F5")
    }

    @Test
    fun otherSetupReadsChangesAndSendsTheTilt() {
        val page = open<Other_Setup>().window.decorView
        tracer.read("010A0383017F04" + "46000000")
        // The tilt value 46 in the read reply selects position 2; position 3 is written as 50 in
        // the frame checked below.
        assertEquals(2, page.selected(R.id.other_setup_tilt))
        page.select(R.id.other_setup_tilt, 3)
        page.click(R.id.send_conf)
        assertEquals("01090304017F84FF00000050000000", tracer.lastWritten)
        // The write answers are checked on the same page right after a send.
        assertWriteAnswers("010A0384017F00", "010A0384017FFF", "Failed to write param 7F")
    }

    @Test
    fun otherSetupForceAndInitButtonsShowTheirLoadingTextAndSuccess() {
        val activity = open<Other_Setup>()
        val page = activity.window.decorView
        // Each row holds the button, the frame written on click, the loading text, the tracer
        // reply and the success text. A List destructures into up to five components, so the
        // elements come out as Any and are cast where used.
        for ((button, frame, loading, reply, success) in listOf(
            listOf(R.id.other_setup_force_transmission_keep_alive, "010903006FFF0101", "Force Keep-Alive Transmit in progress",
                "010A038000", "Force Transmission : Success"),
            listOf(R.id.other_setup_force_transmission_events_log, "0109030077FF0101", "Force Events Log Transmit in progress",
                "010A038000", "Force Transmission : Success"),
            listOf(R.id.other_setup_init, "01090318", "Reference init in progress", "010A039800", "Reference Init : Success"))) {
            page.click(button as Int)
            assertEquals(frame, tracer.lastWritten)
            // The loading dialog is a DialogFragment tagged loading_dialog; the cast fails the
            // test if none is shown.
            val loadingDialog = activity.supportFragmentManager.findFragmentByTag("loading_dialog") as DialogFragment
            assertTrue(loading in texts(loadingDialog.dialog!!.window!!.decorView))
            tracer.notify(reply as String)
            // The reply must dismiss the loading dialog.
            assertFalse(loadingDialog.isAdded)
            assertEquals(success, dialogText())
            assertEquals(done, tracer.lastWritten)
        }
        // An error reply (FF in the last byte where success has 00) also removes the loading
        // dialog, and the error dialog shows the raw reply.
        page.click(R.id.other_setup_force_transmission_keep_alive)
        tracer.notify("010A0380FF")
        assertNull(activity.supportFragmentManager.findFragmentByTag("loading_dialog"))
        assertEquals("Error : 010A0380FF", dialogText())
    }
}
