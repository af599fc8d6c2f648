/*
 * Shows and edits a device's motion settings: one of three sensitivity levels, chosen with three
 * toggle buttons, and two delays, chosen with two spinners. Hex command strings go out through
 * Helper.writeCMD, and replies come back as local broadcasts handled by gattUpdateReceiver. On
 * resume, a read command is sent after a short delay, and the settings reply is decoded into the
 * button states and spinner positions. Editing any control arms the send button, whose click
 * builds a write command from the state flags and spinner positions; the write reply is reported
 * in a dialog. The flags updating, blocSwipe and enable_send are shared by the receiver, the
 * listeners and the swipe handler, and menu items or horizontal flings replace this page with
 * another.
 */
package com.example.ins_tracer_cell_client.page

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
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
import com.example.ins_tracer_cell_client.helper.Helper
import com.example.ins_tracer_cell_client.helper.Helper_val

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Screen that keeps the three sensitivity flags in step with the button colours; the flags, not
 * the colours, are what the send handler reads.
 */
class Motion_Setup : AppCompatActivity() {

    /**
     * Of the three state flags, at most one is true: every path that sets one to true clears the
     * other two. All three are false after the selected button is clicked again to deselect it.
     */
    var high_state     : Boolean = false
    var med_state      : Boolean = false
    var low_state      : Boolean = false
    /**
     * Set by any user edit and cleared after a write reply; while it is false, the send button's
     * click does nothing.
     */
    var enable_send    = false
    /**
     * Starts true so that spinner selections made before the first settings reply is handled do
     * not arm sending. It is cleared 250 ms after a settings reply and set again before each read
     * request.
     */
    var updating       = true

    /**
     * True from the moment a read request is sent until its settings reply arrives; onFling
     * ignores swipes while it is set.
     */
    private var blocSwipe: Boolean = false
    /**
     * Both spinners use positions 0 to 3, read as 60, 300, 600 and 900 both when decoding replies
     * and when building commands.
     */
    lateinit var motion_stop                     : Spinner
    lateinit var motion_start                    : Spinner
    /**
     * Buttons for the three sensitivity levels; the highlighted one has the dark blue text and the
     * non-gray background.
     */
    lateinit var motion_setup_high               : Button
    lateinit var motion_setup_med                : Button
    lateinit var motion_setup_low                : Button

    /**
     * Holds the delayed read request started in onResume so that onPause can cancel it.
     */
    var job: Job? = null

    /**
     * Receiver
     */
    private val gattUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        // Runs on the main thread through LocalBroadcastManager, so it can update views directly.
        // It branches on the action and then on the leading hex characters of the reply.
        override fun onReceive(context: Context, intent: Intent) {

            when (intent.action) {

                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {

                    // A lost connection ends this page.
                    Toast.makeText(this@Motion_Setup.applicationContext, "Disconnected", Toast.LENGTH_SHORT).show()
                    finish()
                }

                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {

                    Log.d("Bluetooth", "ACTION AVAILABLE")
                    // The reply is a hex string; prefix checks use the uppercased form, so the
                    // letter case of the reply does not affect which branch is taken.
                    val reponse = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")
                    Log.w("ANSWER",reponse.toString())
                    if (reponse != null){

                        // Settings reply: it carries the sensitivity code at characters 16 to 18
                        // and the two delays as four hex digits each at 32 to 36 and 40 to 44.
                        // This branch therefore needs a reply of at least 44 characters, or
                        // substring throws.
                        if (reponse.uppercase().take(10) == "010A038301") {

                            // The pending read has been answered, so swiping is allowed again.
                            blocSwipe = false
                            var sensitivity = reponse.uppercase().substring(16,18)

                            // Codes 01, 05 and 0A select high, medium and low, the same codes the
                            // send handler writes. Any other code leaves the buttons and flags as
                            // they were.
                            when (sensitivity){

                                "01" -> {

                                    motion_setup_high.background   = getDrawable(R.drawable.important_button_background)
                                    motion_setup_high.setTextColor(resources.getColor(R.color.ineo_dark_blue))
                                    motion_setup_med.background    = getDrawable(R.drawable.important_button_background_gray)
                                    motion_setup_med.setTextColor(resources.getColor(R.color.grayText))
                                    motion_setup_low.background    = getDrawable(R.drawable.important_button_background_gray)
                                    motion_setup_low.setTextColor(resources.getColor(R.color.grayText))
                                    high_state = true
                                    low_state = false
                                    med_state = false
                                }

                                "05" -> {

                                    motion_setup_high.background   = getDrawable(R.drawable.important_button_background_gray)
                                    motion_setup_high.setTextColor(resources.getColor(R.color.grayText))
                                    motion_setup_med.background    = getDrawable(R.drawable.important_button_background)
                                    motion_setup_med.setTextColor(resources.getColor(R.color.ineo_dark_blue))
                                    motion_setup_low.background    = getDrawable(R.drawable.important_button_background_gray)
                                    motion_setup_low.setTextColor(resources.getColor(R.color.grayText))
                                    high_state = false
                                    low_state = false
                                    med_state = true
                                }

                                "0A" -> {

                                    motion_setup_high.background   = getDrawable(R.drawable.important_button_background_gray)
                                    motion_setup_high.setTextColor(resources.getColor(R.color.grayText))
                                    motion_setup_med.background   = getDrawable(R.drawable.important_button_background_gray)
                                    motion_setup_med.setTextColor(resources.getColor(R.color.grayText))
                                    motion_setup_low.background    = getDrawable(R.drawable.important_button_background)
                                    motion_setup_low.setTextColor(resources.getColor(R.color.ineo_dark_blue))
                                    high_state = false
                                    low_state = true
                                    med_state = false
                                }
                            }

                            // toInt(16) accepts either letter case, so the raw reply can be used
                            // here. For example, "012C" gives 300, which selects position 1.
                            val delay_start_sub = reponse.substring(32,36)
                            val delay_start = delay_start_sub.toInt(16)

                            val delay_end_sub = reponse.substring(40,44)
                            val delay_end = delay_end_sub.toInt(16)

                            // A delay that is not one of the four listed values leaves the spinner
                            // on its current position.
                            when (delay_end){

                                60 -> {motion_stop.setSelection(0)}
                                300 -> {motion_stop.setSelection(1)}
                                600 -> {motion_stop.setSelection(2)}
                                900 -> {motion_stop.setSelection(3)}
                            }

                            when (delay_start){

                                60 -> {motion_start.setSelection(0)}
                                300 -> {motion_start.setSelection(1)}
                                600 -> {motion_start.setSelection(2)}
                                900 -> {motion_start.setSelection(3)}
                            }

                            // The setSelection calls above can trigger onItemSelected. Clearing
                            // updating only 250 ms later means those callbacks still see it as
                            // true and return without arming the send button.
                            Handler(Looper.getMainLooper()).postDelayed({
                                updating = false
                            }, 250)
                        }

                        else if (reponse.uppercase().take(10) == "010A038401") {

                            // Write reply: a dialog is always shown, using the transfert_success
                            // layout, whose text is changed only in the failure case.
                            val dialogViewWrite = layoutInflater.inflate(R.layout.transfert_success, null)
                            val texte = dialogViewWrite.findViewById<TextView>(R.id.text)

                            // The last four hex characters give the outcome. On 6000 the send
                            // button is grayed and a follow-up command is written; on 60FF the
                            // text reports the failure and a different follow-up command is
                            // written. Any other ending only shows the dialog.
                            if (reponse.uppercase().takeLast(4) == "6000") {

                                val send_conf = findViewById<ImageButton>(R.id.send_conf)
                                send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                send_conf.setImageResource(R.drawable.send_button_gray)
                                Helper.writeCMD("010903020000000000040002010208020208020000FF00FF00", this@Motion_Setup)
                            }

                            else if (reponse.uppercase().takeLast(4) == "60FF") {

                                texte.setText("Failed to write param 60")

                                Helper.writeCMD("010903020000000000040002010208020208020000FFFF0000", this@Motion_Setup)
                            }

                            val dial = AlertDialog.Builder(this@Motion_Setup)
                                .setTitle("Information")
                                .setView(dialogViewWrite)
                                .setPositiveButton("OK") { _, _ -> }
                                .create()

                            // create() has already run, so window is expected to be non-null here;
                            // the !! would throw otherwise.
                            val window = dial.window!!
                            window.setBackgroundDrawableResource(R.drawable.popup_background)

                            dial.show()

                            // Sending stays disabled after any write reply, success or not, until
                            // the user edits a control again.
                            enable_send = false
                        }

                        else {

                            // Any other reply is shown as an error, except for those starting with
                            // the two eight-character prefixes checked here, which are ignored
                            // silently.
                            if ((reponse.uppercase().take(8) != "010A0382") && (reponse.uppercase().take(8) != "010A0383")) {

                                val dialogViewWrite = layoutInflater.inflate(R.layout.transfert_success, null)

                                val texte = dialogViewWrite.findViewById<TextView>(R.id.text)
                                texte.setText("Error : "+reponse.uppercase())

                                val dial = AlertDialog.Builder(this@Motion_Setup)
                                    .setTitle("Information")
                                    .setView(dialogViewWrite)
                                    .setPositiveButton("OK") { _, _ -> }
                                    .create()
                                val window = dial.window!!
                                window.setBackgroundDrawableResource(R.drawable.popup_background)


                                dial.show()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * FIN - Receiver
     */

    /**
     * Menu Button
     */

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // setOptionalIconsVisible is only available on the AppCompat MenuBuilder, hence the type
        // check.
        menuInflater.inflate(R.menu.app_menu, menu)
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }

        // Makes the connection item's title bold by wrapping the whole title in a bold StyleSpan;
        // the safe calls leave the menu unchanged if the item is absent.
        val menu_connexion = menu?.findItem(R.id.menu_connexion)
        val spannableConnexion = SpannableString(menu_connexion?.title)
        spannableConnexion.setSpan(
            StyleSpan(Typeface.BOLD), 0, spannableConnexion.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        menu_connexion?.title = spannableConnexion
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each page item starts its activity and then finishes this one, so pages replace one
        // another rather than stacking up. The motion setup item restarts this same page.
        return when (item.itemId) {

            // The connection item closes the shared Bluetooth service held by Connect and leaves
            // the page; the !! throws if no service is set.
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

    /**
     * FIN - Menu Button
     */

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.motion_setup_page)

        /** Add Menu **/
        val toolbar: Toolbar = findViewById(R.id.menuApp)
        setSupportActionBar(toolbar)
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.menu)
        /** Add menu **/

        //Create variable for swipe
        val gestureDetector = GestureDetector(this, SwipeGestureListener())
        val rootView: View = findViewById(R.id.main_page)
        // Every touch on the root view goes to the gesture detector, and returning true consumes
        // it, so flings anywhere on the background can trigger page swipes.
        rootView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }


        // Once content draws behind the system bars, the inset listener below pads the top and
        // bottom by the bars' size to keep views clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(view.paddingLeft, systemBarsInsets.top, view.paddingRight, systemBarsInsets.bottom)
            insets
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        val insetsController = WindowCompat.getInsetsController(window, rootView)
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true
        window.statusBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)

        motion_stop  = findViewById(R.id.motion_stop)
        motion_start = findViewById(R.id.motion_start)

        motion_setup_low  = findViewById(R.id.motion_setup_low)
        motion_setup_med  = findViewById(R.id.motion_setup_med)
        motion_setup_high = findViewById(R.id.motion_setup_high)

        // Both spinners use the same Helper_val.motion_setup list, so its order is what ties each
        // label to the 60, 300, 600 or 900 used for that position.
        val adapterMotionStop = ArrayAdapter(this, android.R.layout.simple_spinner_item, Helper_val.motion_setup)
        adapterMotionStop.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        motion_stop.adapter = adapterMotionStop

        val adapterMotionStart = ArrayAdapter(this, android.R.layout.simple_spinner_item, Helper_val.motion_setup)
        adapterMotionStart.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        motion_start.adapter = adapterMotionStart

        val send_conf : ImageButton = findViewById(R.id.send_conf)

        send_conf.setOnClickListener {

            // Clicks do nothing until a control has been edited since the last write reply.
            if (enable_send) {

                // Fixed header of the write command, followed by the sensitivity code, padding,
                // the start delay, padding and the stop delay.
                var cmd : String = "010903040160" + "8F" + "00FF00000000000000FFFF0000FFFF"

                cmd += "00"
                //sensitivity
                cmd += if (high_state)      "01"
                else if (med_state)  "05"
                else if (low_state)  "0A"
                else                 "0A"

                // When no level is selected, for example after deselecting the current one, the
                // code sent above falls back to 0A, the same code as low.
                cmd += "00000000000000" //00 00 00 00 00 00 00

                // Each delay is written as four lowercase hex digits: 60 becomes "003c", 300
                // becomes "012c" and 900 becomes "0384". An unexpected position falls back to 60.
                when(motion_start.selectedItemPosition) {
                    0 -> { cmd += 60.toString(16).padStart(4, '0') }
                    1 -> { cmd += 300.toString(16).padStart(4, '0') }
                    2 -> { cmd += 600.toString(16).padStart(4, '0') }
                    3 -> { cmd += 900.toString(16).padStart(4, '0') }
                    else -> { cmd += 60.toString(16).padStart(4, '0') }
                }

                // The start delay is written before the stop delay, in the same order the receiver
                // reads them: start at characters 32 to 36 and stop at 40 to 44.
                cmd += "0000"

                when(motion_stop.selectedItemPosition) {
                    0 -> { cmd += 60.toString(16).padStart(4, '0') }
                    1 -> { cmd += 300.toString(16).padStart(4, '0') }
                    2 -> { cmd += 600.toString(16).padStart(4, '0') }
                    3 -> { cmd += 900.toString(16).padStart(4, '0') }
                    else -> { cmd += 60.toString(16).padStart(4, '0') }
                }

                // The reply arrives in the receiver's write-reply branch, which shows the result
                // and disables sending again.
                Helper.writeCMD(cmd, this)
            }
        }

        //Set up motion mode
        motion_setup_low.setOnClickListener {
            // The three level buttons share one pattern: arm sending, then either deselect the
            // clicked level if it is already active or make it the only active level.
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send   = true

            // Deselecting only clears this level's flag and colours; the other two are already
            // off, so all three end up false.
            if (low_state){
                motion_setup_low.background   = getDrawable(R.drawable.important_button_background_gray)
                motion_setup_low.setTextColor(resources.getColor(R.color.grayText))
                low_state = false
            }
            else {

                motion_setup_high.background   = getDrawable(R.drawable.important_button_background_gray)
                motion_setup_high.setTextColor(resources.getColor(R.color.grayText))
                motion_setup_med.background    = getDrawable(R.drawable.important_button_background_gray)
                motion_setup_med.setTextColor(resources.getColor(R.color.grayText))
                motion_setup_low.background    = getDrawable(R.drawable.important_button_background)
                motion_setup_low.setTextColor(resources.getColor(R.color.ineo_dark_blue))
                high_state = false
                low_state = true
                med_state = false
            }
        }

        motion_setup_med.setOnClickListener {
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true


            if (med_state){
                motion_setup_med.background   = getDrawable(R.drawable.important_button_background_gray)
                motion_setup_med.setTextColor(resources.getColor(R.color.grayText))
                med_state = false
            }
            else {
                motion_setup_high.background   = getDrawable(R.drawable.important_button_background_gray)
                motion_setup_high.setTextColor(resources.getColor(R.color.grayText))
                motion_setup_med.background    = getDrawable(R.drawable.important_button_background)
                motion_setup_med.setTextColor(resources.getColor(R.color.ineo_dark_blue))
                motion_setup_low.background    = getDrawable(R.drawable.important_button_background_gray)
                motion_setup_low.setTextColor(resources.getColor(R.color.grayText))
                high_state = false
                low_state = false
                med_state = true
            }
        }

        motion_setup_high.setOnClickListener {
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true

            if (high_state){
                motion_setup_high.background   = getDrawable(R.drawable.important_button_background_gray)
                motion_setup_high.setTextColor(resources.getColor(R.color.grayText))
                high_state = false
            }
            else {
                motion_setup_high.background   = getDrawable(R.drawable.important_button_background)
                motion_setup_high.setTextColor(resources.getColor(R.color.ineo_dark_blue))
                motion_setup_med.background    = getDrawable(R.drawable.important_button_background_gray)
                motion_setup_med.setTextColor(resources.getColor(R.color.grayText))
                motion_setup_low.background    = getDrawable(R.drawable.important_button_background_gray)
                motion_setup_low.setTextColor(resources.getColor(R.color.grayText))
                high_state = true
                low_state = false
                med_state = false
            }
        }

        motion_stop.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Suppresses arming while updating is true, so positions set by the receiver from
                // a settings reply do not enable the send button.
                if (updating) return
                send_conf.background = getDrawable(R.drawable.send_button_background)
                send_conf.setImageResource(R.drawable.send_button)
                enable_send = true
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        motion_start.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (updating) return
                send_conf.background = getDrawable(R.drawable.send_button_background)
                send_conf.setImageResource(R.drawable.send_button)
                enable_send = true
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        val refresh : Button = findViewById(R.id.refreshInfo)
        refresh.setOnClickListener {
            // Manual refresh uses the same read command and flags as onResume but without the
            // delay: swiping is blocked and spinner edits are ignored until the reply is handled.
            blocSwipe = true
            updating = true
            Helper.writeCMD("0109030301600F", this)
        }
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered here and unregistered in onPause, so replies are only handled
        // while the page is in the foreground.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter())

        // Waits 1.5 s before requesting the current settings. If the page is paused first, onPause
        // cancels the job, so no request is sent and blocSwipe stays unchanged.
        job = CoroutineScope(Dispatchers.Main).launch {
            updating = true
            delay(1500)
            blocSwipe = true
            Helper.writeCMD("0109030301600F", this@Motion_Setup)
        }
    }

    /**
     * For SWIPE
     */

    private fun onSwipeLeft() {
        val intent = Intent(this, Events_Setup::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }

    // Gérer le swipe right (gauche à droite) pour aller vers la page gauche
    private fun onSwipeRight() {
        val intent = Intent(this, Transmission_Setup::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }

    // Écouteur pour détecter les gestes de swipe
    inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // If the start event is missing, its coordinates are taken as 0, so the distance is
            // measured from the origin.
            val diffX = e2.x - (e1?.x ?: 0f)
            val diffY = e2.y - (e1?.y ?: 0f)

            // Only mostly horizontal flings count: a fling of dx = 200 and dy = 50 swipes, while
            // dx = 50 and dy = 200 does nothing.
            if (Math.abs(diffX) > Math.abs(diffY) && !blocSwipe) {

                // A positive dx, a finger moving right, opens Transmission_Setup; a negative dx
                // opens Events_Setup.
                if (diffX > 0) onSwipeRight() else onSwipeLeft()
            }
            return true
        }


    }

    override fun onBackPressed(){
        super.onBackPressed()
        // Going back also closes the shared Bluetooth service, as the connection menu item does.
        Connect.bluetoothService!!.close()
        finish()
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
        // Stops a read request still waiting in its delay, so no command is sent after the page
        // has gone to the background.
        job?.cancel() // <-- Annule la coroutine
    }
    /**
     * FIN - For SWIPE
     */

    private fun makeGattUpdateIntentFilter(): IntentFilter {

        // The receiver only acts on the disconnected and data-available actions; other actions
        // matched by this filter reach it and go through its when unchanged.
        return IntentFilter().apply {
            addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
            addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
            addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
            addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
            addAction("com.example.bluetooth.le.EXTRA_DATA")
        }
    }
}
