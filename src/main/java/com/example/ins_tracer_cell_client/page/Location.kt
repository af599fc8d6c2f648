/*
 * Shows the device's last GNSS, Wifi and LTE-M positions and lets the user force a new Wifi or
 * GNSS fix, writing commands with Helper.writeCMD and reading the replies from local broadcasts.
 * onResume registers gattUpdateReceiver and, after a short delay, sends a request. The reply
 * starting 010A038302 fills Helper_val.wifi_list and rtcWifi, then sends a second request. That
 * reply, starting 010A018303, fills the GNSS view, stores the IMEI and asks the API for the Wifi
 * and LTE-M positions in coroutines. Replies starting BF01 or BF02 close the loading dialog opened
 * by the force buttons and show a result popup, while blocSwipe blocks page-changing flings during
 * a request.
 */
package com.example.ins_tracer_cell_client.page

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.Log
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.example.ins_tracer_cell_client.R
import com.example.ins_tracer_cell_client.helper.API
import com.example.ins_tracer_cell_client.helper.Helper
import com.example.ins_tracer_cell_client.helper.Helper_val
import com.example.ins_tracer_cell_client.loading.showLoading

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class Location : AppCompatActivity() {
    /**
     * The three position views are looked up again with findViewById when replies arrive, so these
     * fields always point at the current layout's views.
     */
    private lateinit var gps : TextView
    lateinit var wifi : TextView
    lateinit var lteM : TextView
    /**
     * Each position_acq_* flag is true only while its view shows a position, and the tap listeners
     * require it before trying to open a map.
     */
    private var position_acq_gps : Boolean = false
    var position_acq_wifi : Boolean = false

    var position_acq_lteM : Boolean = false
    private var deviceName: String = ""
    /**
     * Set by the 010A038302 reply. It holds either the formatted date or, when all eight hex chars
     * are zero, the raw zeros, and it is shown above the Wifi position once the API answers.
     */
    var rtcWifi: String = ""
    /**
     * Set to true whenever a request or force command is sent. It is cleared by the 010A018303
     * reply, or by a BF01/BF02 reply while the loading dialog is added, and while it is true
     * flings change no page.
     */
    private  var blocSwipe: Boolean = false

    /**
     * Holds only the delayed first request launched in onResume.
     */
    private var job: Job? = null

    /**
     * Replaced in onCreate by the restored fragment when one exists, so show and dismiss act on
     * the dialog the fragment manager actually holds.
     */
    private var loadingDialog = showLoading()

    /**
     * Turns horizontal flings into page changes. For example, e1 at (100, 200) and e2 at (400,
     * 250) give diffX 300 against diffY 50, so onSwipeRight opens Status. A null e1 counts as
     * coordinate 0.
     */
    inner class SwipeGestureListener  : GestureDetector.SimpleOnGestureListener(){
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val diffX = e2.x - (e1?.x ?: 0f)
            val diffY = e2.y - (e1?.y ?: 0f)

            if (Math.abs(diffX) > Math.abs(diffY)) {
                if(!blocSwipe){
                    if (diffX > 0) {
                        onSwipeRight()
                    } else {
                        onSwipeLeft()
                    }
                }

            }

            // Returns true whether or not the page changed, so every fling counts as handled.
            return true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.app_menu, menu)

        // Optional icons can only be switched on through MenuBuilder, so other Menu types are left
        // as they are.
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }

        val menuItem = menu?.findItem(R.id.menu_connexion)
        val spannable = SpannableString(menuItem?.title)
        // Makes the whole connexion title bold, from index 0 to its full length.
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        menuItem?.title = spannable

        return true
    }

    /**
     * Each page entry starts its activity and finishes this one, and choosing menu_location
     * restarts this page, which sends onResume's request again. The connexion entry closes the
     * Bluetooth service before finishing, and the !! throws if Connect.bluetoothService is null.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_connexion -> {
                Connect.bluetoothService!!.close()
                finish()
                true
            }
            R.id.menu_status -> {
                val intent = Intent(this, Status::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_location -> {
                val intent = Intent(this, Location::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_profil_management -> {
                val intent = Intent(this, Profile_Management::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_location_setup -> {
                val intent = Intent(this, Location_Setup::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_transmission_setup -> {
                val intent = Intent(this, Transmission_Setup::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_motion_setup -> {
                val intent = Intent(this, Motion_Setup::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_events_setup -> {
                val intent = Intent(this, Events_Setup::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_other_setup -> {
                val intent = Intent(this, Other_Setup::class.java)
                startActivity(intent)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.location_page)
        // After a restart (a turned screen), the dialog showing is the one restored under its tag.
        loadingDialog = supportFragmentManager.findFragmentByTag("loading_dialog") as? showLoading ?: loadingDialog

        deviceName = Helper_val.deviceName
        Helper_val.anti_reco = true

        val myToolbar: Toolbar = findViewById(R.id.menuApp)
        setSupportActionBar(myToolbar)

        val customOverflowIcon = ContextCompat.getDrawable(this, R.drawable.menu)
        myToolbar.overflowIcon = customOverflowIcon

        // The touch listener passes every event to the detector and returns true, so the layout
        // consumes every touch it receives.
        val gestureDetector = GestureDetector(this, SwipeGestureListener())
        val layout: View = findViewById(R.id.main_page)
        layout.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

        // With decor fitting off, the content draws behind the system bars. The insets listener
        // then pads the top by the status bar height and the bottom by the navigation bar height,
        // and keeps the left and right padding as they are.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        ViewCompat.setOnApplyWindowInsetsListener(layout) { view, insets ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val statusBarHeight = systemBarsInsets.top
            val navigationBarHeight = systemBarsInsets.bottom

            view.setPadding(
                view.paddingLeft,
                statusBarHeight,
                view.paddingRight,
                navigationBarHeight
            )
            insets
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        val insetsController = WindowCompat.getInsetsController(window, layout)
        // Light bar appearance draws dark bar icons over the color_ineo_1 bar backgrounds set
        // below.
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true

        window.statusBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)

        // Each force button writes its command, blocks swiping and shows the loading dialog under
        // the tag onCreate looks up. The dialog is dismissed only when a reply starting BF01 or
        // BF02 arrives.
        val forceWifi: Button = findViewById(R.id.other_setup_force_location_wifi)
        forceWifi.setOnClickListener {
            Helper.writeCMD("3F01", this)
            blocSwipe = true
            Helper_val.loadingText = "Force Location Wifi in progress"
            loadingDialog.show(supportFragmentManager, "loading_dialog")

        }

        val forceGNSS: Button = findViewById(R.id.other_setup_force_location_gnss)
        forceGNSS.setOnClickListener {
            Helper.writeCMD("3F02", this)
            blocSwipe = true
            Helper_val.loadingText = "Force Location GNSS in progress"
            loadingDialog.show(supportFragmentManager, "loading_dialog")
        }

        // A tap opens a map only while position_acq_gps is set. The regex takes the non-space runs
        // on either side of a slash at the end of the text, and \S cannot cross a newline, so text
        // ending "\nHDOP : 1.2\n48.85/2.35" yields 48.85 and 2.35. The label in parentheses names
        // the marker in the geo: query.
        gps = findViewById(R.id.last_gnss)
        gps.setOnClickListener {
            if (position_acq_gps){
                val regex = Regex("(\\S+)/(\\S+)$")
                val match = regex.find(gps.text)

                if (match != null) {
                    val latitude = match.groupValues[1]
                    val longitude = match.groupValues[2]
                    val uri = "geo:$latitude,$longitude?q=$latitude,$longitude(GNSS)"
                    val gmmIntentUri = Uri.parse(uri)
                    val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                    startActivity(mapIntent)
                }
            }
        }

        // Works like the GNSS view, but here the text is rtcWifi followed by the API answer, so a
        // map opens only if that answer ends with a lat/lon pair.
        wifi = findViewById(R.id.last_wifi)
        wifi.setOnClickListener {
            if (position_acq_wifi){
                val regex = Regex("(\\S+)/(\\S+)$")
                val match = regex.find(wifi.text)

                if (match != null) {
                    val latitude = match.groupValues[1]
                    val longitude = match.groupValues[2]
                    val uri = "geo:$latitude,$longitude?q=$latitude,$longitude(Wifi)"
                    val gmmIntentUri = Uri.parse(uri)
                    val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                    startActivity(mapIntent)
                }
            }
        }

        // Works like the GNSS view, but here the whole text is the API answer, so a match needs it
        // to end with two non-space runs joined by a slash.
        lteM = findViewById(R.id.last_lteM)
        lteM.setOnClickListener {
            if (position_acq_lteM){
                val regex = Regex("(\\S+)/(\\S+)$")
                val match = regex.find(lteM.text)

                if (match != null) {
                    val latitude = match.groupValues[1]
                    val longitude = match.groupValues[2]
                    val uri = "geo:$latitude,$longitude?q=$latitude,$longitude(LTE-M)"
                    val gmmIntentUri = Uri.parse(uri)
                    val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                    startActivity(mapIntent)
                }
            }
        }


        // Sends the same request as onResume, restarting the two-reply chain that refreshes all
        // three views.
        val refreshButton : Button = findViewById(R.id.refreshInfo)
        refreshButton.setOnClickListener {
            blocSwipe = true
            Helper.writeCMD("0109030302F623F904", this)
        }
    }

    // Decodes 40 hex chars: 20 for the ASCII latitude, 20 for the ASCII longitude
    private fun decodeGps(hexString: String): String {
        // Any other length returns the empty string, which is then shown in place of the
        // coordinates.
        if (hexString.length != 40) {
            return ""
        }

        try {
            val latHex = hexString.substring(0, 20)
            val lonHex = hexString.substring(20, 40)


            // Each hex pair becomes one character, so "34" gives '4', and the ten characters must
            // parse as a Double. Parsing also normalises the number, so "048.123400" prints as
            // 48.1234. Bad hex or a non-number falls into the catch and returns the empty string.
            val latAscii = latHex.chunked(2).map { it.toInt(16).toChar() }.joinToString("").toDouble()
            val lonAscii = lonHex.chunked(2).map { it.toInt(16).toChar() }.joinToString("").toDouble()

            return "$latAscii/$lonAscii"
        } catch (e: Exception) {
            return ""
        }
    }


    /**
     * Registered only between onResume and onPause, so replies that arrive while the page is
     * paused are not handled here.
     */
    private val gattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            when (intent.action) {
                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                    // A lost connection shows a toast and closes the page.
                    Toast.makeText(this@Location.applicationContext, "Disconnected", Toast.LENGTH_SHORT).show()
                    finish()
                }
                "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" -> {

                }
                "com.example.bluetooth.le.ACTION_GATT_CONNECTED" -> {

                }
                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                    Log.d("Bluetooth", "ACTION AVAILABLE")
                    val reponse = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")
                    if (reponse != null) {
                        Log.w("ANSWER", reponse)
                        
                        // Prefixes are compared on the uppercased reply, so hex in either case
                        // matches. BF01 closes the Wifi force dialog and BF02 the GNSS one, and
                        // the last two chars decide between success ("00") and error.
                        if(reponse.uppercase().take(2) == "BF"){
                            if(reponse.uppercase().take(4) == "BF01"){ //Wifi
                                if (loadingDialog.isAdded) {
                                    loadingDialog.dismiss()
                                    blocSwipe = false
                                }
                                val dialogView = layoutInflater.inflate(R.layout.transfert_success, null)
                                val message: TextView = dialogView.findViewById(R.id.text)

                                // On success one command is written at once, and the popup's OK
                                // sends the refresh request again so the views reload. The error
                                // branch writes a different command, and its OK does nothing.
                                if(reponse.uppercase().takeLast(2) == "00"){

                                    Helper.writeCMD("010903020000000000040002010208020208020000FF00FF00", this@Location)
                                    message.text = "Force Location Wifi : Success"

                                    val dialog = AlertDialog.Builder(this@Location)
                                        .setTitle("Information")
                                        .setView(dialogView)
                                        .setPositiveButton("OK") { dialogInterface, which ->
                                            Helper.writeCMD("0109030302F623F904", this@Location)
                                        }
                                        .create()

                                    dialog.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dialog.show()

                                }else{
                                    Helper.writeCMD("010903020000000000040002010208020208020000FFFF0000", this@Location)
                                    message.text = "Force Location Wifi : Error"


                                    val dialog = AlertDialog.Builder(this@Location)
                                        .setTitle("Information")
                                        .setView(dialogView)
                                        .setPositiveButton("OK") { dialogInterface, which ->

                                        }
                                        .create()

                                    dialog.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dialog.show()
                                }

                            }else if(reponse.uppercase().take(4) == "BF02"){
                                // Mirrors the BF01 branch above, differing only in the GNSS
                                // message text.
                                if (loadingDialog.isAdded) {
                                    loadingDialog.dismiss()
                                    blocSwipe = false
                                }
                                val dialogView = layoutInflater.inflate(R.layout.transfert_success, null)
                                val message: TextView = dialogView.findViewById(R.id.text)

                                if(reponse.uppercase().takeLast(2) == "00"){

                                    Helper.writeCMD("010903020000000000040002010208020208020000FF00FF00", this@Location)
                                    message.text = "Force Location GNSS : Success"

                                    val dialog = AlertDialog.Builder(this@Location)
                                        .setTitle("Information")
                                        .setView(dialogView)
                                        .setPositiveButton("OK") { dialogInterface, which ->
                                            Helper.writeCMD("0109030302F623F904", this@Location)
                                        }
                                        .create()

                                    dialog.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dialog.show()

                                }else{
                                    Helper.writeCMD("010903020000000000040002010208020208020000FFFF0000", this@Location)
                                    message.text = "Force Location GNSS : Error"


                                    val dialog = AlertDialog.Builder(this@Location)
                                        .setTitle("Information")
                                        .setView(dialogView)
                                        .setPositiveButton("OK") { dialogInterface, which ->

                                        }
                                        .create()

                                    dialog.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dialog.show()
                                }

                            }
                        }

                        // This is the first reply of the chain. Fields sit at fixed offsets in the
                        // uppercased string, so the reply must be at least 96 chars long.
                        // wifi_list is cleared first, so a reply listing no networks leaves it
                        // empty.
                        if(reponse.uppercase().take(10) == "010A038302"){
                            Helper_val.wifi_list.clear()
                            //WIFI
                            val wifi = reponse.uppercase().substring(14, 84)
                            // Chars 14 to 84 hold five entries of 14 hex chars each. In each
                            // entry, the first two chars are a byte read as a signed value by
                            // subtracting 256, so "C4" (196) gives -60, and the other twelve chars
                            // are passed on as given. An all-zero block adds nothing, and the Wifi
                            // view then shows "No location" without an API call.
                            if(!wifi.all { it == '0' }){
                                for (i in 0 until 5) {
                                    Helper_val.wifi_list.add(
                                        Helper_val.Companion.Wifi(
                                            wifi.substring(i * 14, i * 14 + 2).toInt(16) - 256,
                                            wifi.substring(i * 14 + 2, (i + 1) * 14)
                                        )
                                    )
                                }
                            }

                            //RTC
                            rtcWifi = reponse.uppercase().substring(88, 96)
                            // Chars 88 to 96 hold an RTC value. An all-zero value is not converted
                            // and stays as the raw string, which is shown above the Wifi position.
                            if(!(rtcWifi.all { it == '0' })){
                                rtcWifi = rtcToDate(rtcWifi)
                            }

                            // Requests the second reply. The 010A018303 branch reads wifi_list and
                            // rtcWifi, so it must be handled after this one.
                            Helper.writeCMD("010901000303C317C404C708", this@Location)

                        }else if(reponse.uppercase().take(10) == "010A018303"){
                            // The second reply ends the chain, so swiping is allowed again.
                            blocSwipe = false
                            gps = findViewById<TextView>(R.id.last_gnss)
                            // When chars 14 to 16 are "46", the view gets the plain colour and no
                            // underline, and position_acq_gps is cleared so taps do nothing.
                            if(reponse.uppercase().substring(14, 16) == "46"){
                                gps.setTextColor(getColor(R.color.ineo_dark_blue))
                                gps.setPaintFlags(gps.getPaintFlags() and Paint.UNDERLINE_TEXT_FLAG.inv())
                                position_acq_gps = false
                                gps.text = "No location"
                            }else{
                                gps.setTextColor(getColor(R.color.purple_500))
                                gps.paintFlags = gps.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                                position_acq_gps = true
                                // decodeGps receives chars 14 to 54 without uppercasing, which
                                // toInt(16) accepts. Chars 54 to 60 are three ASCII chars of HDOP,
                                // and chars 64 to 72 give the fix time. The text therefore reads
                                // date, HDOP and then lat/lon on the last line, where the tap
                                // regex looks for it.
                                val decodegps = decodeGps(reponse.substring(14, 54))
                                val hdop = reponse.uppercase().substring(54, 60).chunked(2).map{it.toInt(16).toChar()}.joinToString("")

                                val gpsText = rtcToDate(reponse.uppercase().substring(64, 72))
                                gps.text = gpsText + "\n" + "HDOP : " + hdop + "\n" + decodegps
                            }

                            // Chars 77 to 92, fifteen characters in all, are stored as the shared
                            // IMEI.
                            val imei = reponse.uppercase().substring(77, 92)

                            Helper_val.imei = imei

                            // The Wifi lookup runs only with a non-empty wifi_list and network
                            // access. It is launched in lifecycleScope, so it is cancelled if the
                            // activity is destroyed before the API answers.
                            if(Helper_val.wifi_list.size > 0 && Helper.isInternetAvailable(this@Location)){

                                lifecycleScope.launch {
                                    // An unreachable server counts as no location.
                                    var locationWifi = try { API.api_call_wifi() } catch (e: IOException) { "" }

                                    wifi = findViewById<TextView>(R.id.last_wifi)

                                    // Any non-empty answer is treated as a position. An empty one,
                                    // whether from the API or from a caught IOException, resets
                                    // the view to "No location".
                                    if(locationWifi != ""){
                                        wifi.setTextColor(getColor(R.color.purple_500))
                                        wifi.paintFlags = wifi.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                                        position_acq_wifi = true
                                        val wifiText = rtcWifi + "\n" + locationWifi
                                        wifi.text = wifiText
                                    }else{
                                        wifi.setTextColor(getColor(R.color.ineo_dark_blue))
                                        wifi.paintFlags = wifi.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                                        position_acq_wifi = false
                                        wifi.text = "No location"
                                    }
                                }
                            }else{
                                // The toast appears only when the network is missing, while an
                                // empty wifi_list alone resets the view silently.
                                if(!Helper.isInternetAvailable(this@Location)){
                                    Toast.makeText(this@Location, "No internet connection", Toast.LENGTH_SHORT).show()
                                }
                                wifi = findViewById<TextView>(R.id.last_wifi)
                                wifi.setTextColor(getColor(R.color.ineo_dark_blue))
                                wifi.paintFlags = wifi.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                                position_acq_wifi = false
                                wifi.text = "No location"
                            }


                            // The LTE-M lookup does not depend on wifi_list and runs whenever the
                            // network is available, alongside the Wifi lookup. Each coroutine
                            // writes only its own view and flag.
                            if(Helper.isInternetAvailable(this@Location)) {
                                lifecycleScope.launch {
                                    var locationlteM = try { API.api_call_lteM() } catch (e: IOException) { "" }

                                    lteM = findViewById<TextView>(R.id.last_lteM)


                                    if (locationlteM != "") {
                                        lteM.setTextColor(getColor(R.color.purple_500))
                                        lteM.paintFlags =
                                            lteM.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                                        position_acq_lteM = true

                                        lteM.text = locationlteM
                                    } else {
                                        lteM.setTextColor(getColor(R.color.ineo_dark_blue))
                                        lteM.paintFlags =
                                            lteM.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                                        position_acq_lteM = false
                                        lteM.text = "No location"
                                    }
                                }
                            }else{
                                // Without network access the LTE-M view keeps its previous text
                                // and flag.
                                Toast.makeText(this@Location, "No internet connection", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Back closes the Bluetooth service as well as the page, while swipes only switch pages.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Connect.bluetoothService!!.close()
        finish()
    }

    /**
     * Right swipe opens Status and left swipe opens Profile_Management, each finishing this page
     * with a matching slide animation.
     */
    private fun onSwipeRight() {
        val intent = Intent(this, Status::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }

    private fun onSwipeLeft() {
        val intent = Intent(this, Profile_Management::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }

    // RTC value is a hex count of seconds since 2010-01-01 00:00:00
    fun rtcToDate(rtcTimestampStr: String): String {
        val rtcTimestamp = rtcTimestampStr.toLong(16)
        val baseTimestamp = Calendar.getInstance()
        baseTimestamp.set(2010, 0, 1, 0, 0, 0)
        baseTimestamp.timeZone = TimeZone.getTimeZone("UTC")
        val baseUnixTimestamp = baseTimestamp.timeInMillis / 1000
        val unixTimestamp = baseUnixTimestamp + rtcTimestamp
        val date = Date(unixTimestamp * 1000L)
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
        return sdf.format(date)
    }

    override fun onResume() {
        super.onResume()
            // The receiver is registered here and unregistered in onPause, which ties reply
            // handling to the visible page.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                gattUpdateReceiver,
                makeGattUpdateIntentFilter()
            )

            // The 1500 ms delay runs on a plain Main scope, not the lifecycle one, so it is kept
            // in job for onPause to cancel.
            job = CoroutineScope(Dispatchers.Main).launch {

                    delay(1500L)
                    blocSwipe = true
                    Helper.writeCMD("0109030302F623F904", this@Location)


            }

    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
        // Cancelling job stops a pause within the first 1500 ms from still sending the request.
        job?.cancel()
    }

    /**
     * Builds the filter of action strings that the receiver's when branches match on.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        return IntentFilter().apply {
            addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
            addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
            addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
            addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
            addAction("com.example.bluetooth.le.EXTRA_DATA")
        }
    }
}
