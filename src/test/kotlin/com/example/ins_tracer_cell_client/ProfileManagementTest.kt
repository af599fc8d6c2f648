/*
 * Tests of the Profile_Management page on a connected tracer: how status replies set the join and
 * mode texts, which frames the join, run/storage and factory-reset buttons write, and how write
 * results and unknown replies are reported. The profile tests cover seven parameters read from the
 * tracer, saved as JSON in the Download folder, then loaded back as a single write frame. saveAs
 * drives the save path: the reading button, a reply built by records, and the name dialog.
 */
package com.example.ins_tracer_cell_client

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.example.ins_tracer_cell_client.page.Profile_Management
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileManagementTest {

    /**
     * Property initializers run for each test instance, so every test starts with its own link and
     * page.
     */
    private val tracer = connectedTracer()
    private val page = open<Profile_Management>()

    private fun text(id: Int) = page.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) {
        page.findViewById<Button>(id).performClick()
        idle()
    }

    /**
     * Seven parameter ids with hex values of different lengths; records lays them out in a fixed
     * order.
     */
    private val parameters = mapOf("F5" to "C00000000000003C", "60" to "00000000000000000000000E100000",
        "37" to "04", "3D" to "05A0", "F8" to "007805A0", "F4" to "00000005", "7F" to "46000000")

    /**
     * The map + keeps every id and replaces only 37 and F4.
     */
    private val otherParameters = parameters + mapOf("37" to "01", "F4" to "0000000A")

    /**
     * Each id is followed by its value's byte count, e.g. 60 with 30 hex digits = 15 bytes = "0F".
     */
    private fun records(values: Map<String, String>) = "F508" + values["F5"] + "600F" + values["60"] +
        "3701" + values["37"] + "3D02" + values["3D"] + "F804" + values["F8"] +
        "F404" + values["F4"] + "7F04" + values["7F"]

    /**
     * The file is deleted first, so whatever it holds afterwards comes only from the test's own
     * saves.
     */
    private fun download(name: String) =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name).also { it.delete() }

    private fun saveAs(name: String, values: Map<String, String> = parameters) {
        click(R.id.profile_management_setup_reading)
        // The read request lists the same seven ids, in records' order.
        assertEquals("0109030307F508600F37013D02F804F4047F04", tracer.lastWritten)
        tracer.notify("010A038307" + records(values))
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.name).setText(name)
        confirmDialog()
    }

    @Test
    fun statusReplySetsJoinStateAndMode() {
        // The two status replies differ in two hex positions: the first gives JOINED and Run Mode,
        // the second UNJOINED and Storage Mode.
        tracer.notify("8302000000020000")
        assertEquals("JOINED", text(R.id.profile_management_joinned_unjoinned))
        assertEquals("Run Mode", text(R.id.profile_management_on_off))
        tracer.notify("8302000000000001")
        assertEquals("UNJOINED", text(R.id.profile_management_joinned_unjoinned))
        assertEquals("Storage Mode", text(R.id.profile_management_on_off))
    }

    @Test
    fun joinAndRunStorageWriteTheirFrames() {
        click(R.id.profile_management_join)
        // Before any status reply, the last write is still 0100, the same value seen right after
        // connecting.
        assertEquals("0100", tracer.lastWritten)
        tracer.notify("8302000000000000")

        // After the UNJOINED reply, the same button writes the join frame and shows "Joining...".
        click(R.id.profile_management_join)
        assertEquals("1700000000000000", tracer.lastWritten)
        assertEquals("Joining...", text(R.id.profile_management_joinned_unjoinned))

        click(R.id.profile_management_on)
        assertEquals("010903330401F718000000000000000000000000000000000000000000000000", tracer.lastWritten)
        // One frame is written at once and a second after the clock moves on 200 ms; the button
        // then toggles between the two modes.
        idle(200)
        assertEquals("0401028200010001", tracer.lastWritten)
        assertEquals("Storage Mode", text(R.id.profile_management_on_off))
        click(R.id.profile_management_on)
        assertEquals("0401028200010000", tracer.lastWritten)
        assertEquals("Run Mode", text(R.id.profile_management_on_off))
    }

    @Test
    fun factoryResetWritesItsTwoFrames() {
        tracer.notify("8302000000020000")
        click(R.id.profile_management_factory)
        confirmDialog()
        // After the confirm, one frame is written at once and another after 1000 ms, and the state
        // reads "UNJOINING...".
        assertEquals("01090304017003123456", tracer.lastWritten)
        idle(1000)
        assertEquals("010901000CFE", tracer.lastWritten)
        assertEquals("UNJOINING...", text(R.id.profile_management_joinned_unjoinned))
    }

    @Test
    fun writeResultListsFailedParametersAndAnUnknownReplyIsAnError() {
        // In this result each id carries a status byte; F5 and 37 carry FF and are the ones listed
        // as failed.
        tracer.notify("010A038407F5FF600037FF3D00F800F4007F00")
        assertEquals("Failed to write param : F5 / 37", dialogText())
        // Any reply the page does not recognise is shown as "Error : " plus its hex.
        tracer.notify("0A1B2C")
        assertEquals("Error : 0A1B2C", dialogText())
    }

    @Test
    fun profileSavedAgainUnderItsNameHoldsTheLastSevenParametersAndLoadsBackAsOneFrame() {
        tracer.notify("8302000000020000")
        val file = download("spring-setup.txt")
        saveAs("spring-setup")
        // Saving twice under the same name overwrites: the file holds only the second set.
        saveAs("spring-setup", otherParameters)
        val saved = JSONObject(file.readText())
        // The JSON keys are the parameter ids and the values are their hex strings.
        assertEquals(otherParameters, saved.keys().asSequence().associateWith { saved.getString(it) })

        click(R.id.profile_management_load_profile)
        val picker = shadowOf(page).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertEquals("text/plain", picker.intent.type)
        // The picker's result is handed back as a file URI to the saved profile.
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        // Loading asks for a confirmation before anything is written.
        confirmDialog()
        // The write frame carries the same records as the read reply, behind another prefix.
        assertEquals("0109030407" + records(otherParameters), tracer.lastWritten)
    }

    @Test
    fun aProfileFileThatIsNotJsonLoadsNothing() {
        tracer.notify("8302000000020000")
        // mkdirs lets the write succeed when the Download folder does not exist yet.
        val file = download("notes.txt").apply { parentFile!!.mkdirs(); writeText("not a profile") }
        click(R.id.profile_management_load_profile)
        val picker = shadowOf(page).nextStartedActivityForResult
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        // The page shows a toast for this case; the test checks its text.
        assertEquals("Unable to read the profile file", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyOrSpecialCharacterNameSavesUnderTheDefaultName() {
        tracer.notify("8302000000020000")
        // Both names end up in FileManager's default name, Tracer-Cell-GPS.txt; the file is
        // deleted before each save, so the check reads that save only.
        for (name in listOf("", "my/profile")) {
            val file = download("Tracer-Cell-GPS.txt")
            saveAs(name)
            assertEquals(parameters["F5"], JSONObject(file.readText()).getString("F5"))
        }
    }
}
