package com.example.ins_tracer_cell_client

import android.app.Activity
import android.os.Looper
import com.example.ins_tracer_cell_client.bluetooth.BluetoothService
import com.example.ins_tracer_cell_client.helper.Helper_val
import com.example.ins_tracer_cell_client.page.Connect
import com.example.ins_tracer_cell_client.stubs.TracerStandIn
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Links the app to a stand-in tracer, as Connect does when the tracer is tapped. */
fun connectedTracer(): TracerStandIn {
    val app = RuntimeEnvironment.getApplication()
    val tracer = TracerStandIn(app, "TRACER-0042", "00:11:22:33:44:55")
    Helper_val.deviceName = tracer.name
    Helper_val.deviceAddress = tracer.address
    Connect.bluetoothService = BluetoothService(app).also { it.connect(tracer.address) }
    idle()
    return tracer
}

inline fun <reified T : Activity> open(): T = Robolectric.buildActivity(T::class.java).setup().get()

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
