/*
 * Lets the user read and change a tracker's transmission settings (an LTE-M on/off state and two
 * interval choices) over a Bluetooth link whose replies arrive as local broadcasts. When the page
 * resumes or Refresh is pressed, a read command goes out through Helper.writeCMD, and the receiver
 * parses the hex reply into the LTE-M button and the two spinners. Changing any control enables
 * the send button, which builds one write command from the current UI state. The write reply
 * selects a result dialog and a follow-up command. The flags updating, blocSwipe and enable_send
 * are shared between the receiver, the listeners and the lifecycle methods.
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
import android.view.MenuInflater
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
import androidx.core.view.updatePadding
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.example.ins_tracer_cell_client.R
import com.example.ins_tracer_cell_client.helper.Helper
import com.example.ins_tracer_cell_client.helper.Helper_val

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class Transmission_Setup : AppCompatActivity() {
    /**
     * Set only by a user change to the LTE-M button or a spinner. It gates the send button's click
     * handler and is cleared once a write reply has been handled.
     */
    private var enable_send = false
    /**
     * True from the moment a read command is sent until its matching reply is parsed, so swipes
     * cannot leave the page mid-read. If no matching reply arrives, swipes stay blocked.
     */
    private var blocSwipe = false
    /**
     * Holds the read reply's 4-hex-digit field at characters 20–23, multiplied by 30.
     */
    private var param_3D = 0
    /**
     * Mirrors the LTE-M button's look; the send handler turns it into the "04" or "00" byte after
     * "3701".
     */
    private var lte_state = false
    lateinit var transmission_setup_motion_mode: Spinner
    lateinit var transmission_setup_stop_mode: Spinner
    lateinit var transmission_setup_lteM: Button
    /**
     * The delayed read started in onResume; onPause cancels it so no command is written after the
     * page leaves the foreground.
     */
    private var job: Job? = null
    /**
     * Starts true so the onItemSelected calls fired when the adapters are attached do not enable
     * sending. It is set again before each read and cleared 250 ms after a read reply has been
     * applied.
     */
    private var updating: Boolean =true
    // Permet de récupérer l'action et la réponse de l'actionné
    private val gattUpdateReceiver = object : BroadcastReceiver() {
        // Only the disconnect and data-available actions are acted on. The other actions in the
        // filter fall through the when with no effect.
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                    Toast.makeText(applicationContext, "Disconnected", Toast.LENGTH_SHORT).show()
                    // The page cannot work without the link, so it closes itself.
                    finish()
                }
                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" ->{
                    Log.d("Bluetooth", "ACTION AVAILABLE");
                    val reponse = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")
                    Log.w("ANSWER", reponse.toString());
                    if (reponse != null) {
                        // Prefix checks use an upper-cased copy, while the substring reads below
                        // use the raw text; toInt(16) accepts either case. This branch needs a
                        // reply of at least 36 characters.
                        if((reponse.uppercase().take(10))=="010A038303"){
                            blocSwipe=false;
                            // Characters 14–15 set the LTE-M state. Any value other than "04" or
                            // "00" leaves the button and lte_state as they were.
                            val lte_m = reponse.substring(14, 16)
                            if (lte_m=="04"){
                                transmission_setup_lteM.background = getDrawable(R.drawable.important_button_background)
                                transmission_setup_lteM.setTextColor(resources.getColor(R.color.ineo_dark_blue))
                                lte_state=true;
                            }else if(lte_m=="00"){
                                transmission_setup_lteM.background = getDrawable(R.drawable.important_button_background_gray)
                                transmission_setup_lteM.setTextColor(resources.getColor(R.color.grayText))
                                lte_state=false;
                            }
                            // Each 4-hex-digit field is multiplied by 30. For example, "001E" is
                            // 30, which becomes 900.
                            param_3D = ((reponse.substring(20, 24)).toInt(16))*30
                            val param_F8 =reponse.substring(28, 36)
                            // Characters 28–35 hold two 4-hex-digit fields: the first feeds the
                            // motion spinner and the second feeds the stop spinner.
                            val motion_mode = ((param_F8.take(4)).toInt(16)*30)
                            val stop_mode = ((param_F8.takeLast(4)).toInt(16)*30)
                            // These cases mirror the send handler: positions 0–3 send 30, 120, 240
                            // and 1440, and times 30 these give 900, 3600, 7200 and 43200. A value
                            // outside this list leaves the spinner unchanged.
                            when(motion_mode){
                                900 -> transmission_setup_motion_mode.setSelection(0)
                                3600 -> transmission_setup_motion_mode.setSelection(1)
                                7200 -> transmission_setup_motion_mode.setSelection(2)
                                43200 -> transmission_setup_motion_mode.setSelection(3)
                            }
                            // Likewise, the stop positions send 1440, 2880, 5760 and 8640, which
                            // times 30 give 43200, 86400, 172800 and 259200.
                            when(stop_mode){
                                43200-> transmission_setup_stop_mode.setSelection(0)
                                86400-> transmission_setup_stop_mode.setSelection(1)
                                172800-> transmission_setup_stop_mode.setSelection(2)
                                259200-> transmission_setup_stop_mode.setSelection(3)
                            }
                            // setSelection delivers onItemSelected later on the main loop. Keeping
                            // updating true for 250 ms lets those callbacks be ignored instead of
                            // enabling the send button.
                            val handler = Handler(Looper.getMainLooper())
                            handler.postDelayed({
                                updating=false;
                            }, 250)

                        }else if((reponse.uppercase().take(10))=="010A038403") {
                            val dialogViewWrite  = layoutInflater.inflate(R.layout.transfert_success,null)
                            val texte = dialogViewWrite.findViewById<TextView>(R.id.text)

                            // The last 12 characters of the write reply choose the outcome. Only
                            // the first case restores the gray send button, and it sends
                            // "00FF00FF00" as the follow-up; each failure case sends "00FFFF0000"
                            // after the same action prefix.
                            if (reponse.uppercase().takeLast(12)=="3700F8003D00"){
                                val send_conf = findViewById<ImageButton>(R.id.send_conf)
                                send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                send_conf.setImageResource(R.drawable.send_button_gray)

                                val cmd_action = "0109030200000000000400020102080202080200"
                                val cmd_modifnum = "00FF00FF00"
                                Helper.writeCMD(cmd_action + cmd_modifnum, this@Transmission_Setup)
                            }else if(reponse.uppercase().takeLast(12)=="37FFF8003D00"){
                                texte.setText("Failed to write param 37")

                                val cmd_action = "0109030200000000000400020102080202080200"
                                val cmd_modifnum = "00FFFF0000"
                                Helper.writeCMD(cmd_action + cmd_modifnum, this@Transmission_Setup)
                            }else if(reponse.uppercase().takeLast(12)=="3700F8FF3D00"){
                                texte.setText("Failed to write param F8")

                                val cmd_action = "0109030200000000000400020102080202080200"
                                val cmd_modifnum = "00FFFF0000"
                                Helper.writeCMD(cmd_action + cmd_modifnum, this@Transmission_Setup)
                            }else if(reponse.uppercase().takeLast(12)=="3700F8003DFF"){
                                texte.setText("Failed to write param 3D")

                                val cmd_action = "0109030200000000000400020102080202080200"
                                val cmd_modifnum = "00FFFF0000"
                                Helper.writeCMD(cmd_action + cmd_modifnum, this@Transmission_Setup)
                            }else if(reponse.uppercase().takeLast(12)=="37FFF8FF3DFF"){
                                texte.setText("Failed to write params 37, F8 and 3D")

                                val cmd_action = "0109030200000000000400020102080202080200"
                                val cmd_modifnum = "00FFFF0000"
                                Helper.writeCMD(cmd_action + cmd_modifnum, this@Transmission_Setup)
                            }

                            // The dialog is shown for every reply with this prefix, whichever tail
                            // case matched, including a tail that matched none.
                            val dialog = AlertDialog.Builder(this@Transmission_Setup)
                                .setTitle("Information")
                                .setView(dialogViewWrite)
                                .setPositiveButton("OK") { _, _ ->
                                }
                                .create()

                            dialog.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                            dialog.show()
                            // A new user change is needed before the send button works again.
                            enable_send=false;
                        }else if(((reponse.uppercase().take(8))!="010A0382")&&((reponse.uppercase().take(8))!="010A0383")){
                            val dialogViewWrite  = layoutInflater.inflate(R.layout.transfert_success,null)
                            val texte = dialogViewWrite.findViewById<TextView>(R.id.text)
                            texte.setText("Error : "+reponse.uppercase())

                            val dialog = AlertDialog.Builder(this@Transmission_Setup)
                                .setTitle("Information")
                                .setView(dialogViewWrite)
                                .setPositiveButton("OK") { _, _ ->
                                }
                                .create()

                            dialog.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                            dialog.show()
                        }
                    }
                }
            }
        }
    }
    /**
     * Registered in onResume with the local broadcast manager, so only broadcasts sent through
     * LocalBroadcastManager reach gattUpdateReceiver.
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
    // Gestion des swipes
    inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * A null start event counts as x = 0 and y = 0. The fling is consumed whether or not it
         * navigates.
         */
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val diffX = e2.x - (e1?.x ?: 0f)
            val diffY = e2.y - (e1?.y ?: 0f)

            // Only mostly horizontal flings navigate. For example, dx = -200 and dy = 50 gives a
            // left swipe, while dx = 40 and dy = 120 does nothing.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if(!blocSwipe){
                    if (diffX > 0) {

                        onSwipeRight()
                    } else {
                        onSwipeLeft()
                    }
                }
            }
            return true
        }
    }
    /**
     * Left goes forward to Motion_Setup and right goes back to Location_Setup. Both finish this
     * page, so the setup pages replace each other instead of stacking.
     */
    private fun onSwipeLeft(){
        val intent = Intent(this, Motion_Setup::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }
    private fun onSwipeRight(){
        val intent = Intent(this, Location_Setup::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }

    /**
     * Inflates the shared app menu.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.app_menu, menu)

        // MenuBuilder is checked because setOptionalIconsVisible exists only there; it shows icons
        // in the overflow list.
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }

        // The connection item's title is rebuilt as a bold span over its full length. A missing
        // item makes both calls no-ops through the safe calls.
        val item = menu?.findItem(R.id.menu_connexion)
        val spanString = SpannableString(item?.title)
        spanString.setSpan(StyleSpan(Typeface.BOLD), 0, spanString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        item?.title = spanString
        return true
    }

    /**
     * Each page entry starts its activity and finishes this one, so the back stack does not grow.
     * Choosing this same page restarts it, which runs a fresh read in onResume.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_connexion -> {

                // The connection entry closes the shared Bluetooth service before closing the
                // page.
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
            R.id.menu_motion_setup ->{
                val intent = Intent(this, Motion_Setup::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_events_setup ->{
                val intent = Intent(this, Events_Setup::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.menu_other_setup ->{
                val intent = Intent(this, Other_Setup::class.java)
                startActivity(intent)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Sets up the layout, edge-to-edge bars, spinners and listeners. The first read is not sent
     * here but from onResume.
     */
    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.transmission_setup_page)

        // Menu
        val toolbar: Toolbar = findViewById(R.id.menuApp)
        setSupportActionBar(toolbar)
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.menu)

        // Gestion des swipes
        val gestureDetector = GestureDetector(this, SwipeGestureListener())
        val mainPage: View = findViewById(R.id.main_page)
        // The listener returns true so the main view keeps receiving the whole touch sequence the
        // GestureDetector needs, starting with ACTION_DOWN.
        mainPage.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

        // Gestion de la barre de navigation interne du téléphone
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // With the decor no longer fitting system windows, the main view is padded by the status
        // bar and navigation bar heights so content stays clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(mainPage) { v, insets ->
            val insetsCompat = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(top = insetsCompat.top, bottom = insetsCompat.bottom)
            insets
        }
        // Gestion de la barre de status
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            val windowInsetsController = WindowCompat.getInsetsController(window, mainPage)
            windowInsetsController.isAppearanceLightStatusBars = true
            windowInsetsController.isAppearanceLightNavigationBars = true
            statusBarColor =  ContextCompat.getColor(this@Transmission_Setup, R.color.color_ineo_1)
            navigationBarColor = ContextCompat.getColor(this@Transmission_Setup, R.color.color_ineo_1)
        }

        transmission_setup_motion_mode = findViewById(R.id.transmission_setup_motion_mode)
        // Spinner positions are the contract with both the parse table in the receiver and the
        // send handler. Reordering Helper_val.transmission_setup_motion_mode or
        // transmission_setup_stop_mode changes which values are sent.
        var adapterMotion = ArrayAdapter(this, android.R.layout.simple_spinner_item, Helper_val.transmission_setup_motion_mode)
        adapterMotion.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        transmission_setup_motion_mode.adapter = adapterMotion;

        transmission_setup_stop_mode = findViewById(R.id.transmission_setup_stop_mode)
        var adapterStop = ArrayAdapter(this,android.R.layout.simple_spinner_item, Helper_val.transmission_setup_stop_mode)
        adapterStop.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        transmission_setup_stop_mode.adapter = adapterStop;

        // Bouton envoie des paramètres sur le tracer
        val send_conf = findViewById<ImageButton>(R.id.send_conf)
        send_conf.setOnClickListener {
            // Clicks are ignored until a control has changed. A read reply does not set
            // enable_send.
            if (enable_send) {
                // The command is built as a fixed prefix followed by segments headed "3701",
                // "F804" and "3D02". For example, LTE-M on with motion position 1 and stop
                // position 2 gives "01090304" "03" "3701" "04" "F804" "0078" "1680" "3D02" "1680".
                val cmd_action = "01090304"
                var cmd_modifnum = "03"
                cmd_modifnum += "3701"
                if(lte_state){
                    cmd_modifnum+="04"
                }else{
                    cmd_modifnum+="00"
                }
                cmd_modifnum +="F804"
                // toString(16) produces lowercase digits padded to four characters. For example,
                // 1440 becomes "05a0" and 120 becomes "0078".
                when (transmission_setup_motion_mode.selectedItemPosition) {
                    0 -> cmd_modifnum += (30).toString(16).padStart(4, '0')
                    1 -> cmd_modifnum += (120).toString(16).padStart(4, '0')
                    2 -> cmd_modifnum += (240).toString(16).padStart(4, '0')
                    3 -> cmd_modifnum += (1440).toString(16).padStart(4, '0')
                    else -> cmd_modifnum += (30).toString(16).padStart(4, '0') // valeur par défaut si aucun item n'est sélectionné
                }
                // The stop value's else branch sends 300 ("012c"), which is not one of the four
                // listed positions.
                when(transmission_setup_stop_mode.selectedItemPosition){
                    0 -> cmd_modifnum+= (1440).toString(16).padStart(4, '0')
                    1 -> cmd_modifnum+= (2880).toString(16).padStart(4, '0')
                    2 -> cmd_modifnum+= (5760).toString(16).padStart(4, '0')
                    3 -> cmd_modifnum+= (8640).toString(16).padStart(4, '0')
                    else -> cmd_modifnum+= (300).toString(16).padStart(4, '0')  // valeur par défaut si aucun item n'est sélectionné
                }
                // The "3D02" segment repeats the same stop-mode value that was sent in the "F804"
                // segment.
                cmd_modifnum += "3D02"
                when(transmission_setup_stop_mode.selectedItemPosition){
                    0 -> cmd_modifnum+= (1440).toString(16).padStart(4, '0')
                    1 -> cmd_modifnum+= (2880).toString(16).padStart(4, '0')
                    2 -> cmd_modifnum+= (5760).toString(16).padStart(4, '0')
                    3 -> cmd_modifnum+= (8640).toString(16).padStart(4, '0')
                    else -> cmd_modifnum+= (300).toString(16).padStart(4, '0')  // valeur par défaut si aucun item n'est sélectionné
                }
                // The reply comes back as a "010A038403" broadcast, which the receiver handles.
                Helper.writeCMD(cmd_action + cmd_modifnum, this)
            }
        }
        // Bouton LTE M
        transmission_setup_lteM = findViewById(R.id.transmission_setup_lteM)
        // Toggles lte_state and the button's look locally. The device only changes once Send is
        // pressed.
        transmission_setup_lteM.setOnClickListener {
            send_conf.background = getDrawable(R.drawable.send_button_background)
            send_conf.setImageResource(R.drawable.send_button)
            enable_send = true
            // The colors here match those the receiver applies for "04" and "00", so the button
            // looks the same whether it was set by the user or by a read.
            if (lte_state) {
                transmission_setup_lteM.background = getDrawable(R.drawable.important_button_background_gray)
                transmission_setup_lteM.setTextColor(resources.getColor(R.color.grayText))
                lte_state = false
            } else {
                transmission_setup_lteM.background = getDrawable(R.drawable.important_button_background)
                transmission_setup_lteM.setTextColor(resources.getColor(R.color.ineo_dark_blue))
                lte_state = true
            }
        }
        // Détection changement dans l'une des liste déroulante
        transmission_setup_motion_mode.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Skips selections caused by adapter setup or by a read reply being applied, so
                // only user picks enable sending.
                if(updating){
                    return
                }
                send_conf.background = getDrawable(R.drawable.send_button_background)
                send_conf.setImageResource(R.drawable.send_button)
                enable_send=true

            }

        }
        transmission_setup_stop_mode.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            // Same guard as the motion spinner: only selections made while updating is false light
            // the send button.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if(updating){
                    return
                }
                send_conf.background = getDrawable(R.drawable.send_button_background)
                send_conf.setImageResource(R.drawable.send_button)
                enable_send=true
            }

        }
        // Bouton pour rafraichir l'actualisation des paramètres actuels
        val refresh = findViewById<Button>(R.id.refreshInfo)
        // Sends the same read command as onResume, with no delay. Raising both flags blocks swipes
        // and ignores the selection callbacks until the reply is applied.
        refresh.setOnClickListener {
            blocSwipe = true
            updating = true
           Helper.writeCMD("010903030337013D" +"02"+"F804",this)
        }
    }
    /**
     * Back leaves the whole connection: the shared Bluetooth service is closed as well as this
     * page.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Connect.bluetoothService!!.close()
        finish()
    }

    @SuppressLint("MissingPermission")
    override fun onResume() {
        super.onResume()
        // The receiver is registered before the delayed read is launched, so its reply cannot
        // arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter())
        // updating is set at once, but the read is only written after 1.5 s. Swipes stay allowed
        // until then.
        job = CoroutineScope(Dispatchers.Main).launch {
            updating=true
            delay(1500)
            blocSwipe = true
            Helper.writeCMD("010903030337013D" +"02"+"F804",this@Transmission_Setup)
        }
    }

    @SuppressLint("MissingPermission")
    override fun onPause() {
        super.onPause()
        // Replies that arrive while the page is paused are not handled; the next onResume sends a
        // new read.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
        // Cancelling during the 1.5 s delay stops the pending read from being written.
        job?.cancel()

    }
}
