package com.example.ins_tracer_cell_client

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.example.ins_tracer_cell_client.bluetooth.BluetoothService
import com.example.ins_tracer_cell_client.helper.Helper_val
import com.example.ins_tracer_cell_client.page.Connect
import com.example.ins_tracer_cell_client.stubs.TracerStandIn
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

private val openPages = mutableListOf<ActivityController<out Activity>>()

/** Opens a page; the next test's stand-in tracer pauses it, as leaving the page would. */
fun <T : Activity> open(page: Class<T>, intent: Intent? = null): T = openController(page, intent).get()

fun <T : Activity> openController(page: Class<T>, intent: Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(page, intent).also { openPages.add(it) }.setup()

inline fun <reified T : Activity> open(): T = open(T::class.java)

/** A stand-in tracer for this test, with the pages of earlier tests out of the way. */
fun standInTracer(): TracerStandIn {
    openPages.forEach { it.pause() }
    openPages.clear()
    return TracerStandIn(RuntimeEnvironment.getApplication(), "TRACER-0042", "00:11:22:33:44:55")
}

/** Links the app to a stand-in tracer, as Connect does when the tracer is tapped. */
fun connectedTracer(): TracerStandIn {
    val app = RuntimeEnvironment.getApplication()
    val tracer = standInTracer()
    Helper_val.deviceName = tracer.name
    Helper_val.deviceAddress = tracer.address
    Connect.bluetoothService = BluetoothService(app).also { it.connect(tracer.address) }
    idle()
    return tracer
}

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper until the condition holds (replies from another thread land there). */
fun waitFor(condition: () -> Boolean) {
    repeat(400) {
        idle()
        if (condition()) return
        Thread.sleep(25)
    }
    fail("condition not met")
}

/** Hex of an ASCII text, as the tracer sends positions. */
fun ascii(text: String) = text.map { "%02X".format(it.code) }.joinToString("")

/** The message of the dialog shown last (its R.id.text view). */
fun dialogText(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.text).text.toString()

/** Presses the positive button of the dialog shown last. */
fun confirmDialog() {
    (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
}
