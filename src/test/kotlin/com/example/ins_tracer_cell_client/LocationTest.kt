/*
 * Robolectric tests of the Location page against a local LocationServerStandIn, whose address is
 * put in Helper_val.apiAddress for each test. In the read chain, the page first writes a Wi-Fi
 * read request, then writes a GNSS read request once the Wi-Fi reply comes. The GNSS reply's date,
 * HDOP and position fill last_gnss, while the access points and the IMEI are looked up on the
 * server to fill last_wifi and last_lteM, which arrive asynchronously. Further tests cover unknown
 * and unreachable lookups, unreadable positions, and the force-location buttons with their loading
 * dialog, including across a screen recreate.
 */
package com.example.ins_tracer_cell_client

import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.example.ins_tracer_cell_client.helper.API
import com.example.ins_tracer_cell_client.helper.Helper_val
import com.example.ins_tracer_cell_client.page.Location
import com.example.ins_tracer_cell_client.stubs.LocationServerStandIn
import com.example.ins_tracer_cell_client.stubs.phoneOnline
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {

    private val server = LocationServerStandIn().also { Helper_val.apiAddress = it.address }

    @Before
    fun online() = phoneOnline(RuntimeEnvironment.getApplication())

    @After
    fun stopServer() = server.close()

    /**
     * The access points are joined and padded with '0' to 70 hex digits. Three 14-digit points
     * take 42 digits plus 28 zeros, and no point at all gives 70 zeros, which the page shows as
     * "No location".
     */
    private fun wifiReply(vararg accessPoints: String) =
        "010A038302F623" + accessPoints.joinToString("").padEnd(70, '0') + "F904" + "0C1E2D40"

    /**
     * The IMEI is appended last, so each call can stand for another device while the GNSS fields
     * stay the same.
     */
    private fun gnssReply(imei: String, position: String = ascii("048.856600") + ascii("002.352200")) =
        "010A018303C317" + position + ascii("1.2") + "C404" + "0C1E2D40" + "C7080" + imei

    @Test
    fun readChainShowsGnssWifiAndLteMPositions() {
        val tracer = connectedTracer()
        val page = open<Location>()
        // Moves the clock on so the page's delayed first read request gets written.
        idle(1500)
        assertEquals("0109030302F623F904", tracer.lastWritten)
        tracer.notify(wifiReply("C4A4B1C2D3E4F5", "C4A4B1C2D3E4F6", "B0001122334455"))
        // The GNSS request is written as soon as the Wi-Fi reply is notified.
        assertEquals("010901000303C317C404C708", tracer.lastWritten)
        tracer.notify(gnssReply("356938035643809"))

        // Uses the page's own rtcToDate, so the expected text follows whatever date format it
        // produces.
        val time = page.rtcToDate("0C1E2D40")
        // The GNSS text is set right away from the reply: "048.856600" shows as 48.8566 and
        // "002.352200" as 2.3522.
        assertEquals("$time\nHDOP : 1.2\n48.8566/2.3522", page.findViewById<TextView>(R.id.last_gnss).text.toString())
        val wifi = page.findViewById<TextView>(R.id.last_wifi)
        val lteM = page.findViewById<TextView>(R.id.last_lteM)
        // The Wi-Fi and LTE-M texts come from server calls, so the test polls until both are
        // filled.
        waitFor { wifi.text.isNotEmpty() && lteM.text.isNotEmpty() }
        val (date, position) = wifi.text.split("\n")
        assertEquals(time, date)
        // The Wi-Fi position is a computed double, so it is compared with a tolerance.
        val (lat, lng) = position.split("/").map { it.toDouble() }
        assertEquals(48.8595, lat, 1e-9)
        assertEquals(2.31605, lng, 1e-9)
        assertEquals(API.formatDate("2026-12-01T08:30:00Z") + "\n48.853/2.3499", lteM.text.toString())

        lteM.performClick()
        // The tap opens a geo: URI with the coordinates both as the point and as the labelled
        // query.
        assertEquals("geo:48.853,2.3499?q=48.853,2.3499(LTE-M)", shadowOf(page).nextStartedActivity.data.toString())
    }

    @Test
    fun unknownImeiShowsNoLteMLocationAKnownOneAfterItShowsItsPositionAndOneWithNoCellShowsNoLocation() {
        val tracer = connectedTracer()
        val page = open<Location>()
        val lteM = page.findViewById<TextView>(R.id.last_lteM)
        // An empty access point list gives "No location" for Wi-Fi, and an IMEI of zeros gives it
        // for LTE-M.
        tracer.notify(wifiReply())
        tracer.notify(gnssReply("000000000000000"))
        waitFor { lteM.text.isNotEmpty() }
        assertEquals("No location", lteM.text.toString())
        assertEquals("No location", page.findViewById<TextView>(R.id.last_wifi).text.toString())

        tracer.notify(gnssReply("359881030314356"))
        waitFor { lteM.text.toString() != "No location" }
        assertEquals(API.formatDate("2026-11-28T17:05:12Z") + "\n45.7578/4.832", lteM.text.toString())

        // A later lookup for an IMEI with no cell replaces the position shown before with "No
        // location" again.
        tracer.notify(gnssReply("352099001761481"))
        waitFor { lteM.text.toString() == "No location" }
    }

    @Test
    fun overlappingLteMLookupsOfOneDeviceAnswerEachWithItsDate() = runBlocking {
        // Calls the API directly, without a page: session, input data, then two LTE-M lookups in a
        // row for the same IMEI. The second must still return the same date and position as the
        // read chain.
        Helper_val.imei = "356938035643809"
        API.api_getSessionId()
        API.api_getInputData()
        API.api_getCoordLteM()
        assertEquals(API.formatDate("2026-12-01T08:30:00Z") + "\n48.853/2.3499", API.api_getCoordLteM())
    }

    @Test
    fun anUnreachableLocationServerShowsNoLocation() {
        // The ServerSocket is closed at once by use, so nothing listens on that port and every
        // lookup fails.
        Helper_val.apiAddress = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort } + "/api"
        val tracer = connectedTracer()
        val page = open<Location>()
        tracer.notify(wifiReply("C4A4B1C2D3E4F5"))
        tracer.notify(gnssReply("356938035643809"))
        val texts = listOf(R.id.last_wifi, R.id.last_lteM).map { page.findViewById<TextView>(it) }
        waitFor { texts.all { it.text.toString() == "No location" } }
    }

    @Test
    fun forceGnssLoadingShownBeforeTheScreenTurnsClosesOnItsReply() {
        val tracer = connectedTracer()
        val page = openController(Location::class.java)
        page.get().findViewById<Button>(R.id.other_setup_force_location_gnss).performClick()
        // The recreate stands for a screen turn; the dialog restored under "loading_dialog" must
        // be the one the reply closes.
        page.recreate()
        idle()
        assertTrue(page.get().supportFragmentManager.findFragmentByTag("loading_dialog")!!.isAdded)
        tracer.notify("BF0200")
        // After the reply the fragment is removed, not just hidden.
        assertNull(page.get().supportFragmentManager.findFragmentByTag("loading_dialog"))
        assertEquals("Force Location GNSS : Success", dialogText())
    }

    @Test
    fun noPositionOrAnUnreadableOneShowsNoCoordinates() {
        val tracer = connectedTracer()
        val page = open<Location>()
        val gnss = page.findViewById<TextView>(R.id.last_gnss)
        // A position field of the usual 40-digit length made almost wholly of zeros shows "No
        // location", and tapping it opens nothing.
        tracer.notify(gnssReply("356938035643809", position = "46" + "0".repeat(38)))
        assertEquals("No location", gnss.text.toString())
        gnss.performClick()
        assertNull(shadowOf(page).nextStartedActivity)

        // Non-digit characters in the position keep the date and HDOP lines but leave the position
        // line empty.
        tracer.notify(gnssReply("356938035643809", position = ascii("04A.8566Z0") + ascii("002.352200")))
        assertEquals(page.rtcToDate("0C1E2D40") + "\nHDOP : 1.2\n", gnss.text.toString())
    }

    @Test
    fun forceWifiShowsLoadingThenTheResultDialogAndItsFrame() {
        val tracer = connectedTracer()
        val page = open<Location>()
        page.findViewById<Button>(R.id.other_setup_force_location_wifi).performClick()
        idle()
        assertEquals("3F01", tracer.lastWritten)
        val loading = page.supportFragmentManager.findFragmentByTag("loading_dialog") as DialogFragment
        // Back on the dialog does not close it; the loading text stays until the tracer answers.
        loading.dialog!!.onBackPressed()
        idle()
        assertTrue(loading.isAdded)
        assertEquals("Force Location Wifi in progress", Helper_val.loadingText)

        tracer.notify("BF0100")
        assertFalse(loading.isAdded)
        assertEquals("Force Location Wifi : Success", dialogText())
        // After the Wi-Fi result the page writes one more frame; it ends in FF00FF00 after a
        // success and in FFFF0000 after an error.
        assertEquals("010903020000000000040002010208020208020000FF00FF00", tracer.lastWritten)
        tracer.notify("BF0103")
        assertEquals("Force Location Wifi : Error", dialogText())
        assertEquals("010903020000000000040002010208020208020000FFFF0000", tracer.lastWritten)
    }
}
