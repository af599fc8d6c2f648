/*
 * Shows a page of paired checkboxes that mirror two one-byte event flag parameters, F5 for the
 * _loc boxes and F4 for the _lte boxes, and reads and writes them on a Bluetooth device through
 * hex command strings sent with Helper.writeCMD. Answers arrive as local broadcasts that
 * gattUpdateReceiver handles only while the page is resumed. A read answer sets all fourteen boxes
 * from the bits of the two bytes, a write answer shows a result dialog, and most other answers
 * show an error dialog. Any checkbox change lights the send button and sets enable_send, and the
 * send button packs the boxes back into two bytes only while that flag is true. onResume registers
 * the receiver and queues a read after 1500 ms, onPause undoes both, and horizontal swipes and the
 * toolbar menu switch to the neighbouring setup pages.
 */
package com.example.ins_tracer_cell_client.page

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.example.ins_tracer_cell_client.R
import com.example.ins_tracer_cell_client.helper.Helper

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each box is tied to one bit position, and the same positions are used when a read answer is
 * decoded and when a write command is built, so the two must be changed together.
 */
class Events_Setup : AppCompatActivity() {

    /**
     * Set to true when a read command is sent and cleared only when a read answer is decoded;
     * while it is true, onFling ignores swipes.
     */
    private var blocSwipe = false
    /**
     * Holds the delayed read queued in onResume, so that onPause can cancel it if the page leaves
     * within 1500 ms.
     */
    var job: Job? = null
    /**
     * Assigned in onCreate; the receiver uses these boxes, which works because it is registered
     * only later, in onResume.
     */
    lateinit var start_loc: CheckBox
    lateinit var start_lte: CheckBox
    lateinit var stop_loc: CheckBox
    lateinit var stop_lte: CheckBox
    lateinit var chocs_loc: CheckBox
    lateinit var chocs_lte: CheckBox
    lateinit var tilt_loc: CheckBox
    lateinit var tilt_lte: CheckBox
    lateinit var free_fall_loc: CheckBox
    lateinit var free_fall_lte: CheckBox
    lateinit var theft_loc: CheckBox
    lateinit var theft_lte: CheckBox
    lateinit var open_case_loc: CheckBox
    lateinit var open_case_lte: CheckBox
    /**
     * Gates the send button: set to true by any checkbox change listener and set back to false
     * after a read or write answer is handled.
     */
    var enable_send = false

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts that arrive while the page
     * is paused are never seen here.
     */
    private val gattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {

                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                    // A lost connection shows a toast and closes this page.
                    Toast.makeText(applicationContext, "Disconnected", Toast.LENGTH_SHORT).show()
                    finish()
                }

                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                    Log.d("Bluetooth", "ACTION AVAILABLE")
                    val reponse = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")
                    Log.w("ANSWER", reponse.toString())
                    // Answers are told apart by their leading hex characters after uppercasing, so
                    // a lowercase answer matches the same branches.
                    if (reponse != null)
                    {
                        if (reponse.uppercase().take(10) == "010A038302")
                        {
                            // Read answer: F5 holds the location event flags, F4 the LTE event flags
                            blocSwipe = false
                            // The answer must be at least 42 characters long, or substring throws.
                            // Each two-character slice is parsed as hex into 0..255, and lowercase
                            // digits are also accepted because toInt(16) ignores case.
                            val data_F5 = reponse.substring(16, 18).toInt(16)
                            val data_F4 = reponse.substring(40, 42).toInt(16)

                            // Bits 0 and 2 to 7 map to start, stop, chocs, tilt, free_fall, theft
                            // and open_case, and bit 1 is never read. Example: a byte of 8D is
                            // 141, binary 10001101, so start, stop, chocs and open_case are
                            // checked and the other three are unchecked.
                            if ((data_F5 shr 0) and 0x01 == 1)
                                start_loc.isChecked = true
                            else
                                start_loc.isChecked = false

                            if ((data_F5 shr 2) and 0x01 == 1)
                                stop_loc.isChecked = true
                            else
                                stop_loc.isChecked = false

                            if ((data_F5 shr 3) and 0x01 == 1)
                                chocs_loc.isChecked = true
                            else
                                chocs_loc.isChecked = false

                            if ((data_F5 shr 4) and 0x01 == 1)
                                tilt_loc.isChecked = true
                            else
                                tilt_loc.isChecked = false

                            if ((data_F5 shr 5) and 0x01 == 1)
                                free_fall_loc.isChecked = true
                            else
                                free_fall_loc.isChecked = false

                            if ((data_F5 shr 6) and 0x01 == 1)
                                theft_loc.isChecked = true
                            else
                                theft_loc.isChecked = false

                            if ((data_F5 shr 7) and 0x01 == 1)
                                open_case_loc.isChecked = true
                            else
                                open_case_loc.isChecked = false

                            if ((data_F4 shr 0) and 0x01 == 1)
                                start_lte.isChecked = true
                            else
                                start_lte.isChecked = false

                            if ((data_F4 shr 2) and 0x01 == 1)
                                stop_lte.isChecked = true
                            else
                                stop_lte.isChecked = false

                            if ((data_F4 shr 3) and 0x01 == 1)
                                chocs_lte.isChecked = true
                            else
                                chocs_lte.isChecked = false

                            if ((data_F4 shr 4) and 0x01 == 1)
                                tilt_lte.isChecked = true
                            else
                                tilt_lte.isChecked = false

                            if ((data_F4 shr 5) and 0x01 == 1)
                                free_fall_lte.isChecked = true
                            else
                                free_fall_lte.isChecked = false

                            if ((data_F4 shr 6) and 0x01 == 1)
                                theft_lte.isChecked = true
                            else
                                theft_lte.isChecked = false

                            if ((data_F4 shr 7) and 0x01 == 1)
                                open_case_lte.isChecked = true
                            else
                                open_case_lte.isChecked = false

                            // Setting isChecked to a different value fires the change listeners,
                            // which light the button and set enable_send to true. This reset must
                            // therefore come after all the box updates, so that loaded values do
                            // not count as unsent edits.
                            val send_conf = findViewById<ImageButton>(R.id.send_conf)
                            send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                            send_conf.setImageResource(R.drawable.send_button_gray)
                            enable_send = false
                        }
                        else if (reponse.uppercase().take(10) == "010A038402")
                        {
                            // Write answer: the last bytes report the status of F5 and F4
                            val dialogViewWrite = layoutInflater.inflate(R.layout.transfert_success,null)
                            val texte = dialogViewWrite.findViewById<TextView>(R.id.text)

                            // The status of the write is read from the last eight characters of
                            // the uppercased answer. Each failure case sets the dialog text and
                            // sends one command, the success case sends a different command, and
                            // an answer with any other ending only shows the dialog.
                            val answer = reponse.uppercase()
                            if (answer.takeLast(8) == "F500F400")
                            {
                                // On full success the dialog text is left as the layout provides
                                // it, and only the send button is greyed.
                                val send_conf = findViewById<ImageButton>(R.id.send_conf)
                                send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                send_conf.setImageResource(R.drawable.send_button_gray)

                                Helper.writeCMD("010903020000000000040002010208020208020000FF00FF00",this@Events_Setup)
                            }
                            else if (answer.takeLast(8) == "F5FFF400")
                            {
                                // The three failure endings all send the same follow-up command;
                                // they differ only in the text shown.
                                texte.text = "Failed to write param F5"
                                Helper.writeCMD("010903020000000000040002010208020208020000FFFF0000",this@Events_Setup)
                            }
                            else if (answer.takeLast(8) == "F500F4FF")
                            {
                                texte.text = "Failed to write param F4"
                                Helper.writeCMD("010903020000000000040002010208020208020000FFFF0000",this@Events_Setup)
                            }
                            else if (answer.takeLast(8) == "F5FFF4FF")
                            {
                                texte.text = "Failed to write param F5 and F4"
                                Helper.writeCMD("010903020000000000040002010208020208020000FFFF0000",this@Events_Setup)
                            }

                            // The dialog is shown for every write answer, whatever its ending,
                            // with the popup background applied to the window before it is shown.
                            AlertDialog.Builder(this@Events_Setup).setTitle("Information").setView(dialogViewWrite)
                                .setPositiveButton(
                                    "OK"
                                ) { _, _ -> }.create().apply {
                                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                }.show()
                            // The button is greyed only in the success branch, but enable_send is
                            // cleared for every write answer, so a click after a failed write does
                            // nothing until a box changes again.
                            enable_send = false
                        }
                        else if (!(reponse.uppercase().take(8) == "010A0382" || reponse.uppercase().take(8) == "010A0383"))
                        {
                            // Reached for answers that match neither the read nor the write
                            // prefix. Answers whose first eight characters are 010A0382 or
                            // 010A0383 are skipped without a dialog, but one starting 010A0384
                            // that is not a write answer still lands here.
                            val dialogViewWrite = layoutInflater.inflate(R.layout.transfert_success,null)
                            val texte = dialogViewWrite.findViewById<TextView>(R.id.text)
                            texte.text = "Error : ${reponse.uppercase()}"

                            AlertDialog.Builder(this@Events_Setup).setTitle("Information").setView(dialogViewWrite)
                                .setPositiveButton(
                                    "OK"
                                ) { _, _ -> }.create().apply {
                                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                }.show()
                        }
                    }
                }
            }
        }
    }

    // MENU FUNCTION
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflates the shared app menu that every setup page uses.
        menuInflater.inflate(R.menu.app_menu, menu)

        // Only the AppCompat MenuBuilder can show icons on overflow items, so other menu types are
        // left as they are.
        if (menu is androidx.appcompat.view.menu.MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }

        // Bolds the whole title of the connection item by spanning from 0 to its length; if the
        // item or the menu is null, the safe calls leave the title unchanged.
        val menuItem = menu?.findItem(R.id.menu_connexion)
        val spannable = SpannableString(menuItem?.title)
        spannable.setSpan(
            android.text.style.StyleSpan(Typeface.BOLD),
            0, spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        menuItem?.title = spannable
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each navigation item starts its page and finishes this one, so only one setup page stays
        // on the back stack.
        return when (item.itemId) {
            R.id.menu_connexion -> {
                // bluetoothService must be non-null here, or the !! throws.
                Connect.bluetoothService!!.close()
                finish()
                true
            }
            R.id.menu_status -> {
                val intent = Intent(this,Status::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_location -> {
                val intent = Intent(this,Location::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_profil_management -> {
                val intent = Intent(this,Profile_Management::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_location_setup -> {
                val intent = Intent(this,Location_Setup::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_transmission_setup -> {
                val intent = Intent(this,Transmission_Setup::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_motion_setup -> {
                val intent = Intent(this,Motion_Setup::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_events_setup -> {
                // Choosing the current page still starts a new instance and finishes this one,
                // which queues a fresh read in its onResume.
                val intent = Intent(this,Events_Setup::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_other_setup -> {
                val intent = Intent(this,Other_Setup::class.java)
                startActivity(intent)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // OVERRIDE FUNCTION
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.events_setup_page)

        val toolbar = findViewById<Toolbar>(R.id.menuApp)
        setSupportActionBar(toolbar)
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.menu)

        // The touch listener always returns true, so the root view uses up every touch event and
        // passes each one to the fling detector.
        val gestureDetector = GestureDetector(this, SwipeGestureListener())
        val rootView = findViewById<View>(R.id.main_page)
        rootView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

        // Draws edge to edge, and the insets listener then adds top and bottom padding equal to
        // the system bars, keeping the existing left and right padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(view.paddingLeft, systemBarsInsets.top, view.paddingRight, systemBarsInsets.bottom)
            insets
        }

        // The flag is needed for the status and navigation bar colours set below to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        val windowInsetsController = WindowCompat.getInsetsController(window, rootView)
        windowInsetsController.isAppearanceLightStatusBars = true
        windowInsetsController.isAppearanceLightNavigationBars = true
        window.statusBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)

        // These lookups must run before the listeners below are attached and before onResume
        // registers the receiver.
        start_loc = findViewById<CheckBox>(R.id.start_loc)
        start_lte = findViewById<CheckBox>(R.id.start_lte)
        stop_loc = findViewById<CheckBox>(R.id.stop_loc)
        stop_lte = findViewById<CheckBox>(R.id.stop_lte)
        chocs_loc = findViewById<CheckBox>(R.id.chocs_loc)
        chocs_lte = findViewById<CheckBox>(R.id.chocs_lte)
        tilt_loc = findViewById<CheckBox>(R.id.tilt_loc)
        tilt_lte = findViewById<CheckBox>(R.id.tilt_lte)
        free_fall_loc = findViewById<CheckBox>(R.id.free_fall_loc)
        free_fall_lte = findViewById<CheckBox>(R.id.free_fall_lte)
        theft_loc = findViewById<CheckBox>(R.id.theft_loc)
        theft_lte = findViewById<CheckBox>(R.id.theft_lte)
        open_case_loc = findViewById<CheckBox>(R.id.open_case_loc)
        open_case_lte = findViewById<CheckBox>(R.id.open_case_lte)

        val send_conf = findViewById<ImageButton>(R.id.send_conf)

        send_conf.setOnClickListener {
            // A click while enable_send is false does nothing, as after a read or write answer or
            // before any box has changed.
            if (enable_send)
            {
                // Same bit layout as the decoder, with bit 1 never set. Example: with start_loc
                // and theft_loc checked, 1 or 64 gives 65, formatted as 41. The largest value,
                // with all boxes checked, is 253 (FD), so the and 0xFF mask never changes the
                // result.
                val param_F5 = (((if (start_loc.isChecked) 1 else 0) shl 0) or
                        ((if (stop_loc.isChecked) 1 else 0) shl 2) or
                        ((if (chocs_loc.isChecked) 1 else 0) shl 3) or
                        ((if (tilt_loc.isChecked) 1 else 0) shl 4) or
                        ((if (free_fall_loc.isChecked) 1 else 0) shl 5) or
                        ((if (theft_loc.isChecked) 1 else 0) shl 6) or
                        ((if (open_case_loc.isChecked) 1 else 0) shl 7)) and 0xFF

                // %02X always gives two uppercase hex digits for 0..255, so the padStart calls
                // below add nothing.
                val param_F5_s = String.format("%02X",param_F5)

                val param_F4 = (((if (start_lte.isChecked) 1 else 0) shl 0) or
                        ((if (stop_lte.isChecked) 1 else 0) shl 2) or
                        ((if (chocs_lte.isChecked) 1 else 0) shl 3) or
                        ((if (tilt_lte.isChecked) 1 else 0) shl 4) or
                        ((if (free_fall_lte.isChecked) 1 else 0) shl 5) or
                        ((if (theft_lte.isChecked) 1 else 0) shl 6) or
                        ((if (open_case_lte.isChecked) 1 else 0) shl 7)) and 0xFF

                val param_F4_s = String.format("%02X",param_F4)
                Log.e("TEST",param_F5.toString())
                Log.e("TEST",param_F4.toString())
                Log.e("TEST",param_F5_s)
                Log.e("TEST",param_F4_s)
                // The command is 66 characters of fixed segments, with the F5 byte at characters
                // 32 to 33 and the F4 byte as the last two characters.
                var cmdWrite = "0109030402"
                cmdWrite += "F588"
                cmdWrite += "00FF000000000000"
                cmdWrite += "00"
                cmdWrite += param_F5_s.padStart(2, '0')
                cmdWrite += "000000000000"
                cmdWrite += "F484"
                cmdWrite += "000000FF"
                cmdWrite += "000000"
                cmdWrite += param_F4_s.padStart(2, '0')

                Log.e("DEBUG",cmdWrite)
                // enable_send stays true after sending; it is cleared when the write answer
                // arrives in the receiver.
                Helper.writeCMD(cmdWrite,this)
            }
        }

        // All fourteen listeners do the same thing: they ignore which box changed and its new
        // state, light the send button and allow sending. They also fire when the receiver sets a
        // box's value.
        start_loc.setOnCheckedChangeListener{ _, _, ->
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        }

        start_lte.setOnCheckedChangeListener{ _, _, ->
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        }

        stop_loc.setOnCheckedChangeListener{ _, _, ->
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        }

        stop_lte.setOnCheckedChangeListener{ _, _, ->
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        }

        chocs_loc.setOnCheckedChangeListener{ _, _, ->
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        }

        chocs_lte.setOnCheckedChangeListener{ _, _, ->
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        }

        tilt_loc.setOnCheckedChangeListener{ _, _, ->
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        }

        tilt_lte.setOnCheckedChangeListener{ _, _, ->
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        }

        free_fall_loc.setOnCheckedChangeListener{ _, _, ->
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        }

        free_fall_lte.setOnCheckedChangeListener{ _, _, ->
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        }

        theft_loc.setOnCheckedChangeListener{ _, _, ->
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        }

        theft_lte.setOnCheckedChangeListener{ _, _, ->
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        }

        open_case_loc.setOnCheckedChangeListener{ _, _, ->
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        }

        open_case_lte.setOnCheckedChangeListener{ _, _, ->
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
        }

        val refresh = findViewById<Button>(R.id.refreshInfo)
        refresh.setOnClickListener {
            blocSwipe = true
            // Sends the same read command as onResume and blocks swipes until its answer is
            // decoded.
            Helper.writeCMD("0109030302F508F404",this)
        }
    }

    override fun onResume() {
        super.onResume()

        // Registration is paired with the unregister in onPause; the filter comes from
        // makeGattUpdateIntentFilter.
        LocalBroadcastManager.getInstance(this).registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter())
        // The read runs on the main thread after a 1500 ms delay. Storing the job lets onPause
        // cancel it, so a page left quickly does not send the read.
        job = CoroutineScope(Dispatchers.Main).launch {
            delay(1500L)
            blocSwipe = true
            Helper.writeCMD("0109030302F508F404",this@Events_Setup)
        }
    }

    inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * The result is always true, so the fling counts as handled whether or not it caused
         * navigation.
         */
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // If the start event is null, its position is taken as 0, so the distance is measured
            // from the view origin.
            val diffX = e2.x - (e1?.x ?: 0f)
            val diffY = e2.y - (e1?.y ?: 0f)

            // Only mainly horizontal flings count, and only while no read is pending. Example:
            // diffX of -300 and diffY of 50 is a left swipe.
            if (abs(diffX) > abs(diffY) &&!blocSwipe) {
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
     * A left swipe goes forward to Other_Setup, with the new page sliding in from the right.
     */
    private fun onSwipeLeft() {
        val intent = Intent(this, Other_Setup::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }

    /**
     * A right swipe goes back to Motion_Setup, with the new page sliding in from the left.
     */
    private fun onSwipeRight() {
        val intent = Intent(this, Motion_Setup::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Back also closes the Bluetooth service, which must be non-null for the !! to pass.
        Connect.bluetoothService!!.close()
        finish()
    }

    override fun onPause() {
        super.onPause()
        // Unregistering and cancelling here pair with onResume, so a later resume registers only
        // once and queues only one read.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
        job?.cancel()
    }

    /**
     * Listens for five actions, but the receiver acts only on the disconnect and data-available
     * ones and ignores the rest.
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
