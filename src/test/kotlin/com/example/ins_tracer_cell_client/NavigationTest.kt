/*
 * Robolectric tests of navigation across the eight pages. Each page has a nine-entry toolbar menu
 * headed by Connection, and every other entry opens its page and finishes the current one. The
 * Connection entry and the back key close the link. A horizontal fling on the root view opens the
 * next or previous page in the ring, wrapping at both ends, but opens nothing while a read started
 * on opening is still waiting for its reply.
 */
package com.example.ins_tracer_cell_client

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.example.ins_tracer_cell_client.bluetooth.bluetoothGatt
import com.example.ins_tracer_cell_client.page.Events_Setup
import com.example.ins_tracer_cell_client.page.Location
import com.example.ins_tracer_cell_client.page.Location_Setup
import com.example.ins_tracer_cell_client.page.Motion_Setup
import com.example.ins_tracer_cell_client.page.Other_Setup
import com.example.ins_tracer_cell_client.page.Profile_Management
import com.example.ins_tracer_cell_client.page.Status
import com.example.ins_tracer_cell_client.page.Transmission_Setup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    /** The pages in their fling ring; the menu lists them in the same order. */
    private val ring: List<Class<out AppCompatActivity>> = listOf(Status::class.java, Location::class.java,
        Profile_Management::class.java, Location_Setup::class.java, Transmission_Setup::class.java,
        Motion_Setup::class.java, Events_Setup::class.java, Other_Setup::class.java)

    /**
     * In the same order as ring, so zip pairs each entry with its page.
     */
    private val menuEntries = listOf(R.id.menu_status, R.id.menu_location, R.id.menu_profil_management,
        R.id.menu_location_setup, R.id.menu_transmission_setup, R.id.menu_motion_setup,
        R.id.menu_events_setup, R.id.menu_other_setup)

    /**
     * Null when nothing was started, which the fling test uses to check that no page opened.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    /** A horizontal fling on the page's free area (its root view's own touch listener). */
    private fun fling(activity: Activity, fromX: Float, toX: Float) {
        val root = activity.findViewById<View>(R.id.main_page)
        val time = SystemClock.uptimeMillis()
        // Down, a move at the midpoint and up, 10 ms apart at y = 200. For 300 to 20 the move is
        // at 160: a leftward fling.
        listOf(MotionEvent.ACTION_DOWN to fromX, MotionEvent.ACTION_MOVE to (fromX + toX) / 2, MotionEvent.ACTION_UP to toX)
            .forEachIndexed { i, (action, x) ->
                shadowOf(root).onTouchListener.onTouch(root, MotionEvent.obtain(time, time + 10L * i, action, x, 200f, 0))
            }
    }

    @Test
    fun everyPageOpensWithItsMenuAndEachEntryOpensItsPage() {
        connectedTracer()
        for (page in ring) {
            val activity = open(page)
            val menu = activity.findViewById<Toolbar>(R.id.menuApp).menu
            // Connection plus the eight page entries.
            assertEquals(9, menu.size())
            assertEquals("Connection", menu.getItem(0).title.toString())
            // All entries are clicked on the same activity; each still starts its target, its own
            // page included, after the first has already made it finish.
            for ((entry, target) in menuEntries.zip(ring)) {
                shadowOf(activity).clickMenuItem(entry)
                assertEquals(target.name, started(activity))
                assertTrue(activity.isFinishing)
            }
        }
    }

    @Test
    fun connectionEntryAndBackCloseTheLink() {
        connectedTracer()
        val status = open(Status::class.java)
        // The link is checked through the shared bluetoothGatt being null.
        shadowOf(status).clickMenuItem(R.id.menu_connexion)
        assertNull(bluetoothGatt)
        assertTrue(status.isFinishing)

        // Connects again, because the first link has just been closed.
        connectedTracer()
        val location = open(Location::class.java)
        location.onBackPressed()
        assertNull(bluetoothGatt)
        assertTrue(location.isFinishing)
    }

    @Test
    fun flingOpensTheNeighbourPageButNotWhileAReadIsPending() {
        connectedTracer()
        for ((i, page) in ring.withIndex()) {
            val activity = open(page)
            fling(activity, 300f, 20f)
            // Right to left opens the next page; (i + 1) % 8 wraps Other_Setup back to Status.
            assertEquals(ring[(i + 1) % ring.size].name, started(activity))
            fling(activity, 20f, 300f)
            // Left to right opens the previous page; adding ring.size keeps the index
            // non-negative, so i = 0 gives 7, Other_Setup.
            assertEquals(ring[(i + ring.size - 1) % ring.size].name, started(activity))

            val reading = open(page)
            // A second instance whose delayed read is now sent and never answered, so its fling
            // must start nothing.
            idle(1500)
            fling(reading, 300f, 20f)
            assertNull(started(reading))
        }
    }
}
