/*
 * Runs a device settings page that reads and writes a tilt value and triggers one-shot device
 * actions over Bluetooth. Commands go out as hex strings through Helper.writeCMD, and replies come
 * back as local broadcasts. On each resume the page registers its receiver and, 1.5 s later, sends
 * a read request. The reply picks the spinner entry, and only a later user pick enables the send
 * button. Action buttons show a tagged loading dialog and block swipe navigation until a matching
 * reply dismisses it, while flings and the menu move to sibling pages and finish this one.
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
import com.example.ins_tracer_cell_client.helper.Helper
import com.example.ins_tracer_cell_client.helper.Helper_val
import com.example.ins_tracer_cell_client.loading.showLoading
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Fields below are shared by click handlers, the broadcast receiver, the coroutine and the gesture
 * listener, all of which run on the main thread.
 */
class Other_Setup: AppCompatActivity() {
    /**
     * Gates the send button: it becomes true only when the user picks a tilt while updating is
     * false, and a write reply clears it. It starts false, so tapping send before any change
     * writes nothing.
     */
    private var enable_send: Boolean = false
    /**
     * Starts true, is set again by refresh, and becomes false 250 ms after a tilt reply is applied.
     */
    private var updating: Boolean = true
    /**
     * Its isAdded state tells the receiver whether the dialog is on screen before it dismisses it
     * and unblocks swipes.
     */
    private var loadingDialog = showLoading()

    /**
     * Inflates the shared menu, forces icons to show in the overflow when the menu is a
     * MenuBuilder, and bolds the connexion entry by spanning its whole title.
     */
    override fun	onCreateOptionsMenu(menu: Menu?): Boolean{
        menuInflater.inflate(R.menu.app_menu, menu)
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
        val menuItem = menu?.findItem(R.id.menu_connexion)
        val spannable = SpannableString(menuItem?.title)
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        menuItem?.title = spannable
        return (true)
    }

    /**
     * Each page entry starts its activity and then finishes this one, so this page does not stay
     * behind the new one. The connexion entry closes the shared Bluetooth service before
     * finishing.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_connexion -> {
                Connect.bluetoothService!!.close()
                finish()
                true
            }
            R.id.menu_status -> {
                val intent_status = Intent(this, Status::class.java)
                startActivity(intent_status)
                finish()
                true
            }
            R.id.menu_location -> {
                val intent_location = Intent(this, Location::class.java)
                startActivity(intent_location)
                finish()
                true
            }
            R.id.menu_profil_management -> {
                val intent_profil = Intent(this, Profile_Management::class.java)
                startActivity(intent_profil)
                finish()
                true
            }
            R.id.menu_location_setup -> {
                val intent_location_setup = Intent(this, Location_Setup::class.java)
                startActivity(intent_location_setup)
                finish()
                true
            }
            R.id.menu_transmission_setup -> {
                val intent_transmission_setup = Intent(this,
                    Transmission_Setup::class.java)
                startActivity(intent_transmission_setup)
                finish()
                true
            }
            R.id.menu_motion_setup -> {
                val intent_motion_setup = Intent(this, Motion_Setup::class.java)
                startActivity(intent_motion_setup)
                finish()
                true
            }
            R.id.menu_events_setup -> {
                val intent_events_setup = Intent(this, Events_Setup::class.java)
                startActivity(intent_events_setup)
                finish()
                true
            }
            // Choosing the current page starts a fresh instance, which runs onCreate and onResume
            // again and so schedules a new read.
            R.id.menu_other_setup -> {
                val intent_other_setup = Intent(this, Other_Setup::class.java)
                startActivity(intent_other_setup)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Holds the delayed read launched in onResume; onPause cancels it, so nothing is written after
     * the page leaves the foreground.
     */
    private var job:Job? = null

    @SuppressLint("ResourceType", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.other_page)
        // After a restart (a turned screen), the dialog showing is the one restored under its tag.
        loadingDialog = supportFragmentManager.findFragmentByTag("loading_dialog") as? showLoading ?: loadingDialog

        //SHOW MENU BAR
        val toolbar: Toolbar = findViewById(R.id.menuApp)
        setSupportActionBar(toolbar)
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.menu)

        //SWIPE LEFT OR SWIPE RIGHT CHECK
        val gestureDetector = GestureDetector(this, SwipeGestureListener())
        val main_page: View = findViewById(R.id.main_page)
        // Every touch on the page root goes to the gesture detector and is consumed by returning
        // true, so a fling anywhere on the background reaches SwipeGestureListener.
        main_page.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)

        //DISPLAY ALL PAGE
        ViewCompat.setOnApplyWindowInsetsListener(main_page) {
                view: View, windowInsets: WindowInsetsCompat ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(view.paddingLeft, insets.top, view.paddingRight, insets.bottom)
            windowInsets
        }

        // SYSTEM BARS APPEARANCE
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        val insetsController = WindowCompat.getInsetsController(window, main_page)
        // Light appearance gives dark system icons over the bar color set below.
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true

        window.statusBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)

        // Entries come from Helper_val.other_setup, and their positions 0 to 3 must line up with
        // the tilt bytes used in the send command and in the read reply.
        other_setup_tilt = findViewById<Spinner>(R.id.other_setup_tilt)
        val tiltAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item,
            Helper_val.other_setup)
        tiltAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        other_setup_tilt.adapter = tiltAdapter

        val send_conf = findViewById<ImageButton>(R.id.send_conf)
        // Writes only when enable_send is true. The tilt byte is the hex for the chosen position:
        // 0 gives 32 (50), 1 gives 3C (60), 2 gives 46 (70), 3 gives 50 (80), and any other
        // position falls back to 32. The 010A038301 reply maps those same values back to
        // positions, so a written value reads back as the same entry.
        send_conf.setOnClickListener {
            val cmd: String
            if (enable_send) {cmd = "0109" + "0304" + "01" + "7F84" +
                "FF000000" + when (other_setup_tilt.selectedItemPosition) {
                0 -> "32"
                1 -> "3C"
                2 -> "46"
                3 -> "50"
                else -> "32"
            } + "000000"
                Log.e("CMD", cmd)
                Helper.writeCMD(cmd, this)
            }
        }

        val other_setup_force_transmission_keep_alive = findViewById<Button>(
            R.id.other_setup_force_transmission_keep_alive)
        // Each action button writes its command, blocks swipes and shows the loading dialog under
        // the tag onCreate looks up. A reply branch in gattUpdateReceiver later dismisses it and
        // unblocks swipes.
        other_setup_force_transmission_keep_alive.setOnClickListener {
            Helper.writeCMD("010903006FFF0101", this)
            blocSwipe = true
            Helper_val.loadingText = "Force Keep-Alive Transmit in progress"
            loadingDialog.show(supportFragmentManager, "loading_dialog")
        }

        val other_setup_force_transmission_events_log = findViewById<Button>(
            R.id.other_setup_force_transmission_events_log)
        other_setup_force_transmission_events_log.setOnClickListener {
            Helper.writeCMD("0109030077FF0101", this)
            blocSwipe = true
            Helper_val.loadingText = "Force Events Log Transmit in progress"
            loadingDialog.show(supportFragmentManager, "loading_dialog")
        }

        val other_setup_init = findViewById<Button>(R.id.other_setup_init)
        // The receiver's 010A039800 branch reports success for this action as Reference Init.
        other_setup_init.setOnClickListener {
            Helper.writeCMD("01090318", this)
            blocSwipe = true
            Helper_val.loadingText = "Reference init in progress"
            loadingDialog.show(supportFragmentManager, "loading_dialog")
        }

        // Fires both for user picks and for setSelection from the read reply, and the updating
        // flag tells them apart. Only a user pick made after updating is cleared gives the send
        // button its active look and sets enable_send. Choosing the entry already selected does
        // not fire this listener.
        other_setup_tilt.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int,
                                        id: Long) {
                if (!updating) {
                    send_conf.background = getDrawable(R.drawable.send_button_background)
                    send_conf.setImageResource(R.drawable.send_button)
                    enable_send = true
                }
            }
        }

        val refresh = findViewById<Button>(R.id.refreshInfo)

        // Sets updating first, so the selection applied by the reply does not enable send. It
        // sends the same read command that onResume sends.
        refresh.setOnClickListener {
            blocSwipe = true
            updating = true
            Helper.writeCMD("01090303017F04", this)
        }
    }

    /**
     * Assigned in onCreate and used by the receiver. The receiver registers only in onResume, so
     * the field is set before any reply is handled.
     */
    lateinit var other_setup_tilt: Spinner
    /**
     * True while a command awaits its reply, and the fling handler ignores swipes then. The read
     * reply clears it, while the success and error branches clear it only when the loading dialog
     * was showing.
     */
    private var blocSwipe:Boolean = false


    @SuppressLint("NewApi")
    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(this).registerReceiver(gattUpdateReceiver,
            makeGattUpdateIntentFilter())

        // Waits 1.5 s after each resume, then blocks swipes and sends the read. If onPause comes
        // first, the job is cancelled and no read is sent.
        job = CoroutineScope(Dispatchers.Main).launch {
            delay(1500)
            blocSwipe = true
            Helper.writeCMD("01090303017F04", this@Other_Setup)
        }
    }

    /**
     * A left fling opens Status with a slide-in from the right, and finishing leaves only the new
     * page.
     */
    private fun onSwipeLeft() {
        val intent = Intent(this, Status::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }

    /**
     * A right fling opens Events_Setup with a slide-in from the left.
     */
    private fun onSwipeRight() {
        val intent = Intent(this, Events_Setup::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }

    inner class SwipeGestureListener: GestureDetector.SimpleOnGestureListener() {
        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float,
        ): Boolean {
            // A null down event counts as position 0. Example: a fling from (100,60) to (300,40)
            // gives diffX=200 and diffY=-20. Horizontal wins, so when swipes are not blocked the
            // positive diffX calls onSwipeRight.
            val diffX = e2.x - (e1?.x ?: 0f)
            val diffY = e2.y - (e1?.y ?: 0f)
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (!blocSwipe) {
                    if (diffX > 0) {
                        onSwipeRight()
                    } else {
                        onSwipeLeft()
                    }
                }
            }
            // Returns true for vertical or blocked flings too, so they are consumed without any
            // action.
            return true
        }
    }

    /**
     * Leaving with back closes the shared Bluetooth service, just as the connexion menu entry
     * does.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Connect.bluetoothService!!.close()
        finish()
    }

    /**
     * Pairs with onResume: the receiver is registered only while the page is in the foreground, so
     * replies that arrive while paused are not handled here.
     */
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
        job?.cancel()
    }

    /**
     * Acts only on the DISCONNECTED and DATA_AVAILABLE actions, and any other action from the
     * filter falls through. A reply is uppercased and dispatched on its first 10 characters.
     */
    private val gattUpdateReceiver = object : BroadcastReceiver() {
        @SuppressLint("SetTextI18n", "CommitPrefEdits")
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                    // A lost link shows a toast and closes this page.
                    Toast.makeText(applicationContext, "Disconnected", Toast.LENGTH_SHORT).show()
                    finish()
                }
                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                    Log.d("Bluetooth", "ACTION AVAILABLE")
                    val reponse = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")
                    Log.w("ANSWER", reponse.toString())
                    if (reponse != null) {
                        // A reply shorter than 10 characters yields a shorter key that matches no
                        // branch, so it goes to else.
                        when (reponse.uppercase(Locale.ROOT).take(10)) {
                            "010A038000" -> {
                                // Dismisses only when the dialog was added, otherwise blocSwipe
                                // keeps its value. A fixed command is then written and a success
                                // popup is shown.
                                if (loadingDialog.isAdded) {
                                    loadingDialog.dismiss()
                                    blocSwipe = false
                                }
                                Helper.writeCMD("010903020000000000040002010208020208020000FF00FF00",
                                    this@Other_Setup)
                                val dialogViewWrite =
                                    layoutInflater.inflate(R.layout.transfert_success, null)
                                val text = dialogViewWrite.findViewById<TextView>(R.id.text)
                                text.text = "Force Transmission : Success"
                                AlertDialog.Builder(this@Other_Setup)
                                    .setTitle("Information")
                                    .setView(dialogViewWrite)
                                    .setPositiveButton("OK") { _, _ ->
                                    }
                                    .create().also {
                                        it.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                    }
                                    .show()
                            }
                            "010A038301" -> {
                                // The tilt is the byte at characters 14 and 15, parsed as hex; for
                                // example, 3C gives 60 and selects position 1. Any value other
                                // than 50, 60, 70 or 80 leaves the spinner as it was.
                                val tilt = reponse.substring(14, 16).toInt(16)
                                when (tilt) {
                                    50 -> other_setup_tilt.setSelection(0)
                                    60 -> other_setup_tilt.setSelection(1)
                                    70 -> other_setup_tilt.setSelection(2)
                                    80 -> other_setup_tilt.setSelection(3)
                                }
                                // Cleared 250 ms later, so the listener callback caused by
                                // setSelection, which can arrive after this handler returns, still
                                // sees updating as true.
                                Handler().postDelayed({ updating = false }, 250)
                                blocSwipe = false
                            }
                            "010A038401" -> {
                                val dialogViewWrite =
                                    layoutInflater.inflate(R.layout.transfert_success, null)
                                val text = dialogViewWrite.findViewById<TextView>(R.id.text)
                                // If the reply ends in 7F00, the send button turns gray again and
                                // the text keeps the layout's default. If it ends in 7FFF, the
                                // popup shows a failure message, and each case writes a different
                                // fixed command. The popup shows for any ending, and enable_send
                                // is reset, so another write needs a new user pick.
                                if (reponse.uppercase(Locale.ROOT).takeLast(4) == "7F00") {
                                    val send_conf = findViewById<ImageButton>(R.id.send_conf)
                                    send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                    send_conf.setImageResource(R.drawable.send_button_gray)
                                    Helper.writeCMD("010903020000000000040002010208020208020000FF00FF00",
                                        this@Other_Setup)
                                } else if (reponse.uppercase(Locale.ROOT).takeLast(4) == "7FFF") {
                                    text.text = "Failed to write param 7F"
                                    Helper.writeCMD("010903020000000000040002010208020208020000FFFF0000",
                                        this@Other_Setup)
                                }
                                AlertDialog.Builder(this@Other_Setup)
                                    .setTitle("Information")
                                    .setView(dialogViewWrite)
                                    .setPositiveButton("OK") { _, _ ->
                                    }
                                    .create().also {
                                        it.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                    }
                                    .show()
                                enable_send = false
                            }
                            "010A039800" -> {
                                // Same handling as the 010A038000 branch, with its own success
                                // message.
                                if (loadingDialog.isAdded) {
                                    loadingDialog.dismiss()
                                    blocSwipe = false
                                }
                                Helper.writeCMD("010903020000000000040002010208020208020000FF00FF00",
                                    this@Other_Setup)
                                val dialogViewWrite =
                                    layoutInflater.inflate(R.layout.transfert_success, null)
                                val text = dialogViewWrite.findViewById<TextView>(R.id.text)
                                text.text = "Reference Init : Success"
                                AlertDialog.Builder(this@Other_Setup)
                                    .setTitle("Information")
                                    .setView(dialogViewWrite)
                                    .setPositiveButton("OK") { _, _ ->
                                    }
                                    .create().also {
                                        it.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                    }
                                    .show()
                            }
                            else -> {
                                // Any other answer that is not a known get/set reply is shown as an error
                                if (reponse.uppercase(Locale.ROOT).take(8) != "010A0382"
                                    && reponse.uppercase(Locale.ROOT).take(8) != "010A0383"
                                    && reponse.uppercase(Locale.ROOT).take(8) != "010A0183") {
                                    // Dismissing here ends a pending action that got an unknown
                                    // reply and allows swipes again.
                                    if (loadingDialog.isAdded) {
                                        loadingDialog.dismiss()
                                        blocSwipe = false
                                    }
                                    val dialogViewWrite =
                                        layoutInflater.inflate(R.layout.transfert_success, null)
                                    val text = dialogViewWrite.findViewById<TextView>(R.id.text)
                                    text.text = "Error : " + reponse.uppercase(Locale.ROOT)
                                    AlertDialog.Builder(this@Other_Setup)
                                        .setTitle("Information")
                                        .setView(dialogViewWrite)
                                        .setPositiveButton("OK") { _, _ ->
                                        }
                                        .create().also {
                                            it.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                        }
                                        .show()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers five strings as actions, including the extra-data key, but the receiver has
     * branches for only two of them.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
        intentFilter.addAction("com.example.bluetooth.le.EXTRA_DATA")
        return intentFilter
    }

}
