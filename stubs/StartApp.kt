// Runner, not a test: does the host's part of starting the app under Robolectric. It launches the
// launcher activity that the manifest names, with the stand-in tracer offered to the scan and the
// stand-in location server behind Helper_val.apiAddress, taps the tracer, reaches Status, and saves
// a screenshot of both screens. Start it with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.example.ins_tracer_cell_client.stubs

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.ListView
import com.example.ins_tracer_cell_client.R
import com.example.ins_tracer_cell_client.helper.Helper_val
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        LocationServerStandIn().use { server ->
            Helper_val.apiAddress = server.address
            phoneOnline(app)
            TracerStandIn(app, "TRACER-0042", "C4:7F:51:00:2A:10")

            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(launch.component!!.className) as Class<Activity>
            val connect = Robolectric.buildActivity(launcher, launch).setup().get()
            screenshot(connect, "connect.png")

            shadowOf(connect.findViewById<ListView>(R.id.selectDeviceList)).performItemClick(0)
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(connect).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            val page = Class.forName(next.component!!.className) as Class<Activity>
            screenshot(Robolectric.buildActivity(page, next).setup().get(), "status.png")
        }
    }

    private fun screenshot(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots", name).absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}
