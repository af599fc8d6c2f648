/*
 * Shows a settings screen for a Bluetooth-connected device, where the user turns GNSS and WiFi
 * location on or off and picks a stop-mode and a motion-mode interval. Each time the screen
 * resumes it sends a read command after a delay. The reply comes back through a local broadcast,
 * and gattUpdateReceiver uses it to set the toggle buttons and spinners. User edits arm the send
 * button, which builds one hex write command from the current state; the device's reply then opens
 * a result dialog. The updating flag keeps spinner callbacks caused by the code itself from arming
 * the send button, and blocSwipe blocks swipe navigation while a read is pending.
 */
package com.example.ins_tracer_cell_client.page

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.example.ins_tracer_cell_client.R
import com.example.ins_tracer_cell_client.page.Connect.Companion.bluetoothService
import com.example.ins_tracer_cell_client.helper.Helper
import com.example.ins_tracer_cell_client.helper.Helper_val

import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class Location_Setup : AppCompatActivity() {

    lateinit var location_setup_stop_mode : Spinner
    lateinit var location_setup_motion_mode : Spinner

    lateinit var location_setup_gps : Button
    lateinit var location_setup_wifi : Button

    /**
     * Gates the send button: set by any toggle or user spinner change, cleared after a write
     * acknowledgement arrives, so pressing send with no edits does nothing.
     */
    var enable_send = false
    /**
     * Mirror the toggle buttons and feed the mode nibble of the write command; they are
     * overwritten whenever a read response is parsed.
     */
    var wifi_state = false
    var gps_state = false

    /**
     * True from sending a read until its response is parsed; while true, flings do not change
     * screens.
     */
    private var blocSwipe = false

    /**
     * The delayed read launched in onResume, kept so onPause can cancel it.
     */
    var job: Job? = null


    /**
     * Starts true so that the selection callbacks fired when the spinner adapters are attached in
     * onCreate are ignored; it only becomes false 250 ms after a read response is parsed, so
     * before that, spinner changes never arm sending.
     */
    var updating = true

    /**
     * Inflates the shared app menu, forces item icons to show in the overflow, and bolds the
     * connection item's title by wrapping it in a bold span over its full length.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.app_menu, menu)
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }

        val menuItem = menu?.findItem(R.id.menu_connexion)
        val spannableTitle = SpannableString(menuItem?.title)
        spannableTitle.setSpan(StyleSpan(Typeface.BOLD), 0, spannableTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        menuItem?.setTitle(spannableTitle)

        return true
    }

    /**
     * Navigates between setup screens; each screen entry starts its activity and finishes this
     * one, so only one setup page stays on the back stack.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_connexion -> {
                // The connection entry closes the shared Bluetooth service and leaves the screen
                // instead of opening another page; it assumes the service is non-null.
                bluetoothService!!.close()
                finish()
            }
            R.id.menu_status -> {
                val intentMain = Intent(this, Status::class.java)
                startActivity(intentMain)
                finish()
            }
            R.id.menu_location -> {
                val intentMain = Intent(this, Location::class.java)
                startActivity(intentMain)
                finish()
            }
            R.id.menu_profil_management -> {
                val intentMain = Intent(this, Profile_Management::class.java)
                startActivity(intentMain)
                finish()
            }
            // Picking this same screen restarts it, which runs onResume again and triggers a fresh
            // read.
            R.id.menu_location_setup -> {
                val intentMain = Intent(this, Location_Setup::class.java)
                startActivity(intentMain)
                finish()
            }
            R.id.menu_transmission_setup -> {
                val intentMain = Intent(this, Transmission_Setup::class.java)
                startActivity(intentMain)
                finish()
            }
            R.id.menu_motion_setup -> {
                val intentMain = Intent(this, Motion_Setup::class.java)
                startActivity(intentMain)
                finish()
            }
            R.id.menu_events_setup -> {
                val intentMain = Intent(this, Events_Setup::class.java)
                startActivity(intentMain)
                finish()
            }
            R.id.menu_other_setup -> {
                val intentMain = Intent(this, Other_Setup::class.java)
                startActivity(intentMain)
                finish()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Every handled item, including the connection one, reports the event as consumed.
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.location_setup_page)

        val menuApp = findViewById<Toolbar>(R.id.menuApp)
        setSupportActionBar(menuApp)
        menuApp.overflowIcon = ContextCompat.getDrawable(this, R.drawable.menu)

        // Touches on the root view go to the gesture detector, and the listener returns true so
        // the root view keeps receiving the rest of each gesture.
        val gestureDetector = GestureDetector(this, SwipeGestureListener())
        val mainView: View = window.decorView.findViewById(R.id.main_page)
        mainView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

        // Gérer les insets pour la status bar et la navigation bar
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // With edge-to-edge drawing on, the root gets top and bottom padding equal to the system
        // bar sizes so content isn't covered; left and right padding are kept.
        ViewCompat.setOnApplyWindowInsetsListener(mainView) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(view.paddingLeft, systemBars.top, view.paddingRight, systemBars.bottom)
            insets
        }

        // Configurer la status bar pour réduire la luminosité des icônes
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        val windowInsetsController = WindowCompat.getInsetsController(window, mainView)
        windowInsetsController.isAppearanceLightStatusBars = true

        // Configurer la navigation bar pour réduire la luminosité des icônes
        window.statusBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)
        windowInsetsController.isAppearanceLightNavigationBars = true


        location_setup_stop_mode = findViewById<Spinner>(R.id.location_setup_stop_mode)
        location_setup_motion_mode = findViewById<Spinner>(R.id.location_setup_motion_mode)

        location_setup_gps = findViewById<Button>(R.id.location_setup_gps)
        location_setup_wifi = findViewById<Button>(R.id.transmission_setup_lteM)

        val sendConf = findViewById<ImageButton>(R.id.send_conf)


        // Spinner positions index the helper lists, and the send handler maps those same positions
        // to fixed values, so list order must match the when branches below.
        val adapterMotion = ArrayAdapter(this, android.R.layout.simple_spinner_item, Helper_val.location_setup_motion_mode)
        adapterMotion.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        location_setup_motion_mode.adapter = adapterMotion

        val adapterStop = ArrayAdapter(this, android.R.layout.simple_spinner_item, Helper_val.location_setup_stop_mode)
        adapterStop.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        location_setup_stop_mode.adapter = adapterStop


        // Builds a 110-character hex write command by joining fixed segments with fields taken
        // from the current UI state, and sends it only if something was edited.
        sendConf.setOnClickListener(){
            if(enable_send){
                // The fixed prefix and parameter block are 30 characters, so the mode nibble lands
                // at character 30 as the top hex digit of a 16-bit word.
                var cmd = "0109030402"

                cmd += "F588C00000000000FFFF"
                // C sets bits 15 and 14 (GNSS and WiFi, matching how the read response is
                // decoded), 8 is GNSS only, 4 is WiFi only and 0 is neither; for example, both on
                // gives the word C000.
                cmd += if(wifi_state && gps_state)            "C"
                else if(wifi_state == false && gps_state == false) "0"
                else if(wifi_state)                        "4"
                else                                    "8"
                cmd += "00000000000"
                // The stop value is encoded as four hex digits with toString(16), which gives
                // lowercase digits, e.g. 720 becomes 02d0 and 2880 becomes 0b40; any other
                // position falls back to 60 (003c).
                cmd +=  when(location_setup_stop_mode.selectedItemPosition){
                    0 -> 60.toString(16).padStart(4, '0')
                    1 -> 120.toString(16).padStart(4, '0')
                    2 -> 720.toString(16).padStart(4, '0')
                    3 -> 1440.toString(16).padStart(4, '0')
                    4 -> 2880.toString(16).padStart(4, '0')
                    else ->  60.toString(16).padStart(4, '0')
                }
                cmd += "608F0000000000000000000000FFFF0000"
                cmd += "0000000000000000000000"
                // The motion value sits at characters 102–105, just before the final 0000; e.g.
                // 900 becomes 0384 and 3600 becomes 0e10, with 300 as the fallback.
                cmd += when(location_setup_motion_mode.selectedItemPosition){
                    0 -> 300.toString(16).padStart(4, '0')
                    1 -> 900.toString(16).padStart(4, '0')
                    2 -> 3600.toString(16).padStart(4, '0')
                    3 -> 7200.toString(16).padStart(4, '0')
                    else ->  300.toString(16).padStart(4, '0')
                }
                cmd += "0000"

                // The reply to this write starts with 010A038402 and is handled by the receiver,
                // which shows the result and clears enable_send.
                Helper.writeCMD(cmd, this)
            }
        }

        // Flips WiFi on each tap, restyling the button to match, and arms the send button however
        // many times it is tapped, even if the final state equals the device's.
        location_setup_wifi.setOnClickListener() {

            sendConf.background = getDrawable(R.drawable.send_button_background)
            sendConf.setImageResource(R.drawable.send_button)
            enable_send = true

            if (wifi_state) { // Si le WiFi est activé, on le désactive
                location_setup_wifi.background = getDrawable(R.drawable.important_button_background_gray)
                location_setup_wifi.setTextColor(resources.getColor(R.color.grayText))
                wifi_state = false
            } else { // Si le WiFi est désactivé, on l'active
                location_setup_wifi.background = getDrawable(R.drawable.important_button_background)
                location_setup_wifi.setTextColor(resources.getColor(R.color.ineo_dark_blue))
                wifi_state = true
            }
        }

        // Same toggle logic as the WiFi button, applied to GNSS.
        location_setup_gps.setOnClickListener() {

            sendConf.background = getDrawable(R.drawable.send_button_background)
            sendConf.setImageResource(R.drawable.send_button)
            enable_send = true

            if (gps_state) { // Si le GPS est activé, on le désactive
                location_setup_gps.background = getDrawable(R.drawable.important_button_background_gray)
                location_setup_gps.setTextColor(resources.getColor(R.color.grayText))
                gps_state = false
            } else { // Si le GPS est désactivé, on l'active
                location_setup_gps.background = getDrawable(R.drawable.important_button_background)
                location_setup_gps.setTextColor(resources.getColor(R.color.ineo_dark_blue))
                gps_state = true
            }
        }


        location_setup_motion_mode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected( parent: AdapterView<*>?,  view: View?,  position: Int,  id: Long) {
                // Ignores selections made by setSelection while a read response is applied, so
                // only user picks arm the send button.
                if(updating) return

                sendConf.background = getDrawable(R.drawable.send_button_background)
                sendConf.setImageResource(R.drawable.send_button)
                enable_send = true
            }
        }

        location_setup_stop_mode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected( parent: AdapterView<*>?,  view: View?,  position: Int,  id: Long) {
                if(updating) return

                sendConf.background = getDrawable(R.drawable.send_button_background)
                sendConf.setImageResource(R.drawable.send_button)
                enable_send = true
            }
        }

        // Requests a fresh read of the location parameters; updating is set again so the spinner
        // updates from the reply don't look like user edits.
        val refresh = findViewById<Button>(R.id.refreshInfo);
        refresh.setOnClickListener{
            blocSwipe = true
            updating = true
            Helper.writeCMD("0109030302F508600F", this);
        }
    }

    /**
     * Registers the receiver before the read is sent, so the reply can't arrive with no listener.
     */
    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(this).registerReceiver(gattUpdateReceiver,
            makeGattUpdateIntentFilter())
        // Runs on the main thread; the 1.5 s delay comes before the read command, and if onPause
        // cancels the job first, no read is sent.
        job = CoroutineScope(Dispatchers.Main).launch {
            updating = true
            delay(1500)
            blocSwipe = true
            Helper.writeCMD("0109030302F508600F", this@Location_Setup)
        }
    }

    /**
     * Handles disconnect and data broadcasts; data replies are told apart by their uppercased
     * leading characters, checked in order, so the full 010A038302 prefix wins over the shorter
     * 010A0383 one.
     */
    private val gattUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    @SuppressLint("SetTextI18n")
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                // Losing the link shows a short toast and closes the screen.
                Toast.makeText(applicationContext, "Disconnected", Toast.LENGTH_SHORT).show()
                finish()
            }
            "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                Log.d("Bluetooth", "ACTION AVAILABLE")

                var reponse: String? = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")
                Log.w("ANSWER",reponse.toString())

            if (reponse != null) {
            // Read response: it must be at least 64 characters, since fixed substrings up to index
            // 64 are parsed from it without any length check.
            if(reponse.toString().uppercase(Locale.ROOT).take(10) == "010A038302"){
                blocSwipe = false
                var polling = reponse.toString()
                // Characters 14–17 are a 16-bit mode word; e.g. C000 gives GNSS 1 and WiFi 1,
                // while 4000 gives WiFi only.
                var mode = polling.substring(14 , 18)
                val modeInt = mode.toInt(16)
                // bit 15 : GNSS, bit 14 : WiFi
                var gnss:Int = (modeInt shr 15) and 1
                var wifi :Int = (modeInt shr 14) and 1

                // Characters 26–29 hold the stop value, checked against the same five values the
                // send handler encodes.
                var stop_mode = polling.substring(26 , 30)
                val stopModeInt = stop_mode.toInt(16)


                if(gnss == 1) {
                    location_setup_gps.background = getDrawable(R.drawable.important_button_background)
                    location_setup_gps.setTextColor(resources.getColor(R.color.ineo_dark_blue))
                    gps_state = true
                } else {
                    location_setup_gps.background = getDrawable(R.drawable.important_button_background_gray)
                    location_setup_gps.setTextColor(resources.getColor(R.color.grayText))
                    gps_state = false
                }

                if(wifi == 1) {
                    location_setup_wifi.background = getDrawable(R.drawable.important_button_background)
                    location_setup_wifi.setTextColor(resources.getColor(R.color.ineo_dark_blue))
                    wifi_state = true
                } else {
                    location_setup_wifi.background = getDrawable(R.drawable.important_button_background_gray)
                    location_setup_wifi.setTextColor(resources.getColor(R.color.grayText))
                    wifi_state = false
                }

                // An unknown stop value leaves the spinner where it was, so a later send would
                // write the spinner's current choice instead.
                when(stopModeInt){
                    60 -> {
                            location_setup_stop_mode.setSelection(0)
                        }
                    120 -> {
                            location_setup_stop_mode.setSelection(1)
                        }
                    720 -> {
                            location_setup_stop_mode.setSelection(2)
                        }
                    1440 -> {
                            location_setup_stop_mode.setSelection(3)
                        }
                    2880 -> {
                            location_setup_stop_mode.setSelection(4)
                        }
                    else -> {
                    }
                }

                // The motion value is read at offset 22 inside the 30-character slice starting at
                // 34, i.e. characters 56–59 of the response; unknown values leave the spinner
                // unchanged.
                val param60 = polling.substring(34 , 64)
                val motion_mode = param60.substring(22, 26)
                val motionModeInt = motion_mode.toInt(16)
                when(motionModeInt){
                    300 -> {
                        location_setup_motion_mode.setSelection(0)
                    }
                    900 -> {
                        location_setup_motion_mode.setSelection(1)
                    }
                    3600 -> {
                        location_setup_motion_mode.setSelection(2)
                    }
                    7200 -> {
                        location_setup_motion_mode.setSelection(3)
                    }
                    else ->{
                    }
                }

                // Keeps updating true a little longer so the callbacks from setSelection above are
                // still ignored, then lets user picks arm sending.
                Handler(Looper.getMainLooper()).postDelayed({
                    updating = false
                }, 250)

            } else if(reponse.toString().uppercase(Locale.ROOT).take(10) == "010A038402"){
                // Write acknowledgement: the last eight characters carry the result, where FF in
                // place of 00 after F5 or after 60 marks which parameter group failed.
                val layout = layoutInflater.inflate(R.layout.transfert_success, null)
                val texte: TextView = layout.findViewById(R.id.text)

                // On full success the send button is greyed out and a follow-up command is sent;
                // each failure case sets the dialog text and sends a different follow-up command.
                if (reponse.toString().uppercase(Locale.ROOT).takeLast(8) == "F5006000"){
                    val sendConf = findViewById<ImageButton>(R.id.send_conf)
                    sendConf.background = getDrawable(R.drawable.send_button_background_gray)
                    sendConf.setImageResource(R.drawable.send_button_gray)
                    Helper.writeCMD("010903020000000000040002010208020208020000FF00FF00", this@Location_Setup)
                } else if (reponse.toString().uppercase(Locale.ROOT).takeLast(8) == "F5FF6000"){
                    texte.setText("Failed to write param F5")
                    Helper.writeCMD("010903020000000000040002010208020208020000FFFF0000", this@Location_Setup)
                } else if (reponse.toString().uppercase(Locale.ROOT).takeLast(8) == "F50060FF"){
                    texte.setText("Failed to write param 60")
                    Helper.writeCMD("010903020000000000040002010208020208020000FFFF0000", this@Location_Setup)
                } else if (reponse.toString().uppercase(Locale.ROOT).takeLast(8) == "F5FF60FF"){
                    texte.setText("Failed to write params F5 and 60")
                    Helper.writeCMD("010903020000000000040002010208020208020000FFFF0000", this@Location_Setup)
                }

                // The dialog is shown for every write acknowledgement, including ones whose ending
                // matches none of the four cases, with its text left as the layout gives it.
                val dial = AlertDialog.Builder(this@Location_Setup).setTitle("Information").setView(layout).setPositiveButton(
                    "OK"
                ) { _, _ ->
                }.create()

                // Get the dialog window
                val window = dial.window

                // Set background drawable
                window!!.setBackgroundDrawableResource(R.drawable.popup_background)

                dial.show()

                enable_send = false // Ne pas renvoyer la commande si on a pas encore changé d'infos
            } else if(reponse.toString().uppercase(Locale.ROOT).take(8) == "010A0382"){
            } else if(reponse.toString().uppercase(Locale.ROOT).take(8) == "010A0383"){
            } else if(reponse.toString().uppercase(Locale.ROOT).take(2) == "83"){
            } else{
                // Any reply not matched above, after the silently ignored 010A0382, 010A0383 and
                // 83 prefixes, is shown in full, uppercased, as an error.
                val layout = layoutInflater.inflate(R.layout.transfert_success, null)
                val texte: TextView = layout.findViewById(R.id.text)
                texte.setText("Error : " + reponse.toString().uppercase(Locale.ROOT))

                val dial = AlertDialog.Builder(this@Location_Setup).setTitle("Information").setView(layout).setPositiveButton(
                    "OK"
                ) { _, _ ->
                }.create()

                // Get the dialog window
                val window = dial.window

                // Set background drawable
                window!!.setBackgroundDrawableResource(R.drawable.popup_background)

                dial.show()
            }
            }
            }
        }
    }
}

    /**
     * Turns horizontal flings into page changes; a gesture that is more vertical than horizontal,
     * or any fling while blocSwipe is set, is consumed without navigating.
     */
    inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // If the start event is missing, the start point is taken as zero, so the distance
            // becomes the end coordinate itself.
            val diffX = e2.x - (e1?.x ?: 0f)
            val diffY = e2.y - (e1?.y ?: 0f)
            if (abs(diffX) > abs(diffY) && !blocSwipe) {
                if (diffX > 0) {
                    onSwipeRight()
                } else {
                    onSwipeLeft()
                }
            }
            return true
        }
    }

    /**
     * Leftward swipe goes to the transmission setup page with a right-to-left slide and finishes
     * this screen.
     */
    private fun onSwipeLeft() {
        // Action pour le swipe vers la gauche
        val intentMain = Intent(this, Transmission_Setup::class.java)
        startActivity(intentMain)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }

    /**
     * Rightward swipe goes to the profile management page, sliding the other way.
     */
    private fun onSwipeRight() {
        // Action pour le swipe vers la droite
        val intentMain = Intent(this, Profile_Management::class.java)
        startActivity(intentMain)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }

    /**
     * Back closes the shared Bluetooth service as well as this screen, the same as the connection
     * menu entry.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        bluetoothService!!.close()
        finish()
    }

    /**
     * Unregisters the receiver and cancels a pending delayed read, so a read scheduled by onResume
     * is dropped if the screen leaves within 1.5 s.
     */
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver);
        if(job != null)
            job?.cancel()
    }

    /**
     * Covers all four GATT event actions plus the EXTRA_DATA string; the receiver only acts on
     * disconnect and data-available.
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
