/*
 * Status page of a Bluetooth LE device client: it shows the connected device's name, custom ID,
 * battery level, last GPS fix, LTE-M join state and six event counters, and lets the user send a
 * PIN code and custom ID, clear counters, refresh, disconnect, or open other pages from the menu
 * or by swiping. Outgoing commands go through Helper.writeCMD, and replies come back as local
 * broadcasts handled by gattUpdateReceiver. The receiver shows a result dialog for known replies
 * and then passes every reply to decodeAnswer, which fills the cached string fields that
 * displayAnswer copies into the views. The receiver is registered in onResume and unregistered in
 * onPause, so replies are only handled while the page is in the foreground.
 */
package com.example.ins_tracer_cell_client.page

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.util.Log
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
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

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class Status : AppCompatActivity() {

    /**
     * Gate for the send button: the text watchers set it true on any edit, and displayAnswer and
     * the success and failure reply handlers set it back to false, so the button does nothing
     * until a field has been edited since the last reply.
     */
    var enable_send: Boolean = false
    /**
     * Delayed initial query started in onResume; onPause cancels it so the command is not written
     * after the page has left the foreground.
     */
    var job: Job? = null
    /**
     * True only when the last position frame held a fix; it decides the colour of the GPS text and
     * whether tapping it opens a map.
     */
    private var position_acq = false

    /**
     * Blocks swipe navigation while a status query is pending: refresh and onResume set it, and
     * decodeAnswer clears it once a full status frame has been decoded.
     */
    private var blocSwipe = false

    /**
     * Copied from Helper_val.deviceName in onCreate and shown as the page title.
     */
    var deviceName: String = ""
    private var customID: String = ""
    private var pinCode: String = ""
    /**
     * Cached display values written by decodeAnswer and pushed to the views by displayAnswer; each
     * starts empty, so the views stay blank until the matching frame arrives.
     */
    private var batterylevel: String = ""
    private var lastWifiMAC: String = ""
    private var lastGPS: String = ""
    /**
     * Event counters kept as decimal strings converted from the 8-hex-digit fields of the status
     * frame.
     */
    private var motionCounter: String = ""
    private var shockCounter: String = ""
    private var orientationChangeCounter: String = ""
    private var freeFallCounter: String = ""
    private var theftCounter: String = ""
    private var openCaseCounter: String = ""

    /**
     * Inflates the shared app menu, turns on overflow icons (this only works when the menu is a
     * MenuBuilder), and makes the connexion item title bold.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.app_menu, menu)
        // Activer les icônes pour ce menu
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
        val menuItem = menu?.findItem(R.id.menu_connexion)
        val spannableTitle = SpannableString(
            menuItem?.title
        )
        // The bold span covers the whole title, from index 0 to its length, and the styled copy
        // then replaces the plain title.
        spannableTitle.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            spannableTitle.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        menuItem?.title = spannableTitle

        return true
    }

    // GESTION DES CHOIX DANS LE MENU
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each page entry starts its activity and then finishes this one, so only one page stays
        // on the back stack. The status entry restarts this same page, and connexion closes the
        // Bluetooth service before finishing. Any other item falls through to the superclass.
        return when (item.itemId) {
            R.id.menu_connexion -> {
                // Appel de la fonction de la class du BLE pour tout fermer proprement
                Connect.bluetoothService!!.close()
                // Fermeture de l'activity
                this.finish()
                true
            }
            R.id.menu_status -> {
                // Rediriger vers "Status"
                val intent = Intent(this, Status::class.java)
                startActivity(intent)
                this.finish()
                true
            }

            R.id.menu_location -> {
                // Rediriger vers "Location"
                val intent = Intent(this, Location::class.java)
                startActivity(intent)
                this.finish()
                true
            }
            R.id.menu_profil_management -> {
                // Rediriger vers "Profile_Management"
                val intent = Intent(this, Profile_Management::class.java)
                startActivity(intent)
                this.finish()
                true
            }
            R.id.menu_location_setup -> {
                // Rediriger vers "Location_Setup"
                val intent = Intent(this, Location_Setup::class.java)
                startActivity(intent)
                this.finish()
                true
            }
            R.id.menu_transmission_setup -> {
                // Rediriger vers "Transmission_Setup"
                val intent = Intent(this, Transmission_Setup::class.java)
                startActivity(intent)
                this.finish()
                true
            }
            R.id.menu_motion_setup -> {
                // Rediriger vers "Motion_Setup"
                val intent = Intent(this, Motion_Setup::class.java)
                startActivity(intent)
                this.finish()
                true
            }
            R.id.menu_events_setup -> {
                // Rediriger vers "Events_Setup"
                val intent = Intent(this, Events_Setup::class.java)
                startActivity(intent)
                this.finish()
                true
            }
            R.id.menu_other_setup -> {
                // Rediriger vers "Other_Setup"
                val intent = Intent(this, Other_Setup::class.java)
                startActivity(intent)
                this.finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Builds the page. It sets up the toolbar, swipe detection, edge-to-edge insets and bar
     * colours, then wires the PIN/custom ID fields, the send, clear, refresh and disconnect
     * buttons, and the GPS link. No device data is requested here; the first query is sent from
     * onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.status_page)

        deviceName = Helper_val.deviceName

        // Sets a flag in the shared Helper_val object when this page is created; this page does
        // not read it back.
        Helper_val.anti_reco = true

        val menu_bar = findViewById<Toolbar>(R.id.menuApp)
        setSupportActionBar(menu_bar)
        // Changer l'icône du menu
        menu_bar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.menu)

        // Détecteur de gestures
        val gestureDetector = GestureDetector(this, SwipeGestureListener())
        val rootView = findViewById<View>(R.id.main_page)

        // Returning true consumes every touch on the root view, so the detector receives the whole
        // gesture from the down event, and onFling can fire.
        rootView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

        // Appliquer un listener pour ajuster les marges en fonction des barres système
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Because decorFitsSystemWindows is false, content is drawn under the system bars. The top
        // and bottom system-bar insets are therefore applied as padding, despite the variable
        // names. For example, insets of 63 px on top and 48 px at the bottom give padding top 63
        // and bottom 48, with left and right kept.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            val navBarHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            val navBar = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom

            // Appliquer dynamiquement la marge en haut et en bas
            v.setPadding(v.paddingLeft, navBarHeight, v.paddingRight, navBar)
            insets
        }

        // Both bars get the app colour, and light-appearance mode switches their icons to dark so
        // they stay visible on it.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        val windowInsetsController = WindowCompat.getInsetsController(window, rootView)
        windowInsetsController.isAppearanceLightStatusBars = true // des icônes de la status bar
        windowInsetsController.isAppearanceLightNavigationBars = true // Texte noir pour la barre de navigation inférieure

        window.statusBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)

        // Starts locked; only an edit in one of the two fields enables sending.
        enable_send = false

// #################################################DONNEES####################################################### //
        // Affichage du SN du device dans le Titre
        val text_sn = findViewById<TextView>(R.id.status_sn)
        text_sn.text = deviceName

// #################################################PIN CODE + CUSTOM ID####################################################### //
        // Gestion de la modification du PIN CODE + CUSTOM ID//
        val status_pin_code  = findViewById<EditText>(R.id.status_pin_code)
        val status_custom_id = findViewById<EditText>(R.id.status_custom_id)
        val send_conf = findViewById<ImageButton>(R.id.send_conf)
        // Picks the command from the field lengths: a 6-character PIN with a 10-character ID sends
        // both, a 6-character PIN alone sends only the PIN and warns about the ID, and a
        // 10-character ID alone sends only the ID. If neither length matches, nothing is sent and
        // no message is shown.
        send_conf.setOnClickListener {
            // Gestion des interactions entre le Pin Code + Custom ID //
            if (enable_send) {
                // Si l'utilisateur a entré un PIN CODE correct et un Customer ID correct
                if (status_pin_code.text.length == 6 && status_custom_id.text.length == 10) {
                    // The combined frame is the 4-character tag, 6 PIN characters, 10 ID
                    // characters and 20 zeros, which makes 40 characters in all.
                    var cmd = ""
                    //Ajout de la TAG
                    cmd += "7003"
                    //Ajout le PIN CODE
                    cmd += status_pin_code.text.toString()
                    //Ajout le Customer ID
                    cmd += ""
                    cmd += status_custom_id.text.toString()
                    // Pour compléter à 0 la fin de la trame BLE
                    cmd += "00000000000000000000"
                    //Envoi de la commande
                    Helper.writeCMD(cmd, this)
                    //recherche des infos en BLE du device
                    val bluetoothManager = getSystemService(BluetoothManager::class.java)
                    val mBluetoothAdapter = bluetoothManager?.adapter
                    mBluetoothAdapter!!.getRemoteDevice(Helper_val.deviceAddress)

                } else if (status_pin_code.text.length == 6 && status_custom_id.text.length !=10){
                    // Sends only the tag and the PIN (10 characters, with no zero padding) and
                    // then warns that the custom ID was not written.
                    var cmd = ""
                    //Ajout de la TAG
                    cmd += "7003"
                    //Ajout le PIN CODE
                    cmd += status_pin_code.text.toString()
                    //Envoi de la commande
                    Helper.writeCMD(cmd, this)
                    //recherche des infos en BLE du device
                    val bluetoothManager = getSystemService(BluetoothManager::class.java)
                    val mBluetoothAdapter = bluetoothManager?.adapter
                    val bluetoothDevice = mBluetoothAdapter!!.getRemoteDevice(Helper_val.deviceAddress)
                    //Affichage info toast en bas de l'écran
                    Toast.makeText(this, "Custom ID invalid and not write, please make sure to enter 10 digits", Toast.LENGTH_LONG).show()
                }else if (status_custom_id.text.length == 10){
                    // ID-only frame: the ID is followed by the same 20-zero padding. The PIN
                    // warning is shown only if the user typed something into the PIN field; an
                    // empty PIN field gives no message.
                    var cmd = ""
                    //Ajout le Customer ID
                    cmd += ""
                    cmd += status_custom_id.text.toString()
                    // Pour compléter à 0 la fin de la trame BLE
                    cmd += "00000000000000000000"
                    //Envoi de la commande
                    Helper.writeCMD(cmd, this)
                    //Affichage info toast en bas de l'écran
                    if (status_pin_code.text.isNotEmpty()) Toast.makeText(this, "PIN CODE invalid and not write, please make sure to enter 6 digits", Toast.LENGTH_LONG).show()
                }
            }
        }

        // Clears the hint as soon as an empty PIN field is touched; returning false lets the
        // EditText still handle the touch and take focus.
        status_pin_code.setOnTouchListener { _, _ ->
            // Effacer le hint au toucher si le champ est vide
            if (status_pin_code.text.isEmpty()) {
                status_pin_code.setHint("")
            }
            false
        }

        // Nombre d'hexa accepté dans le cas de cette section
        status_pin_code.filters = arrayOf(Helper.Companion.HexadecimalInputFilter(6))
        // The PIN field is limited by Helper's HexadecimalInputFilter built with 6. After every
        // change, the masked hint comes back when the field is empty, and the send button switches
        // to its active look and is enabled.
        status_pin_code.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (status_pin_code.text.isEmpty()) {
                    status_pin_code.setHint("******")
                } else {
                    status_pin_code.setHint("")
                }
                // CHANGEMENT DU BOUTON
                send_conf.background = getDrawable(R.drawable.send_button_background)
                send_conf.setImageResource(R.drawable.send_button)
                enable_send = true
            }
        })

        // Nombre d'hexa accepté dans le cas de cette section
        status_custom_id.filters = arrayOf(Helper.Companion.HexadecimalInputFilter(10))
        // Same limit scheme with 10 for the custom ID. Any change, including deleting everything,
        // turns the send button on.
        status_custom_id.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // CHANGEMENT DU BOUTON
                send_conf.background = getDrawable(R.drawable.send_button_background)
                send_conf.setImageResource(R.drawable.send_button)
                enable_send = true
            }
        })

// #################################################OTHER####################################################### //
        val status_clear_counters = findViewById<Button>(R.id.status_clear_counters)
        // Sends the clear command; the success or failure dialog is shown later, when the device's
        // reply comes back through gattUpdateReceiver.
        status_clear_counters.setOnClickListener(){
            // Envoi de la commande de remise à zéro des compteurs
            Helper.writeCMD("", this)
        }
// #################################################DECONNEXION####################################################### //
        // Gestion de l'action du bouton pour déconnecter le device
        val disconnect = findViewById<Button>(R.id.status_disconnect)
        // Closes the Bluetooth service held by Connect and leaves the page. This is the same path
        // as the connexion menu entry and the back button.
        disconnect.setOnClickListener() {
            // Appel de la fonction de la class du BLE pour tout fermer proprement
            Connect.bluetoothService!!.close()
            // Fermeture de l'activity
            this.finish()
        }
// #################################################Derniere GPS####################################################### //
        val gps =  findViewById<TextView>(R.id.status_last_gps)
        // Tapping the GPS text does nothing unless the last position frame held a fix. When it
        // did, a URI is built from parts of the displayed text and opened with ACTION_VIEW, so any
        // installed app that handles it is launched.
        gps.setOnClickListener(){
            if (position_acq){
                var uri = "" + gps.text.split(*charArrayOf())[0] + "," + gps.text.split(*charArrayOf())[1] +
                        "" + gps.text.split(*charArrayOf())[0] + "," + gps.text.split(*charArrayOf())[1]
                val intent = Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri))
                startActivity(intent)
            }
        }

// #################################################REFRESH####################################################### //
        // Refresh
        val refresh =  findViewById<Button>(R.id.refreshInfo)
        // A manual refresh also blocks swiping until the status frame has been decoded.
        refresh.setOnClickListener(){
            blocSwipe = true;
            Helper.writeCMD("", this)
        }
    }

    /**
     * Calls the Bluetooth device's removeBond method through reflection. Any exception from the
     * lookup or the call is caught, its stack trace printed and a failure message written to
     * standard output; otherwise a success message is printed.
     */
    fun unpairDevice(device: BluetoothDevice) {
        try {
            val method = device.javaClass.getMethod("removeBond")
            method.invoke(device)
            System.out.println("Appairage supprimé avec succès")
        } catch (e: Exception) {
            e.printStackTrace()
            System.out.println("Échec de la suppression de l’appairage")
        }
    }

    /**
     * Handles one reply hex string. The first 14 characters (7 bytes) identify the frame. A status
     * frame must be at least 110 characters long, or substring throws. Its layout, in characters,
     * is: 14–24 custom ID, 44–48 sub-type check, 48–50 battery byte, 54–102 six counters and
     * 106–110 a state word. A position frame carries its payload at 14–54.
     */
    private fun decodeAnswer(answer: String) {
        // Décoder les 7 premiers octets
        if (answer.uppercase(Locale.ROOT).take(14) == "") {
            if (answer.uppercase(Locale.ROOT).substring(44, 48) == "") {
                blocSwipe = false
                // The custom ID is kept as the raw 10 uppercase hex characters, with no
                // conversion.
                customID = answer.uppercase(Locale.ROOT).substring(14, 24)
                // The battery byte is subtracted from 100. For example, "1E" is 30, giving "70%",
                // and "00" gives "100%".
                batterylevel = (100 - answer.uppercase(Locale.ROOT).substring(48, 50).toInt(16)).toString() + "%"
                // Parcourir les compteurs en Hexa et convertir en int
                answer.uppercase(Locale.ROOT).substring(54, 102).let {
                    // The 48-character block is split into six 8-character fields in the order
                    // motion, shock, orientation, free fall, theft and open case. For example,
                    // "0000002A" becomes "42". Each field must fit a signed Int, so values above
                    // 7FFFFFFF make toInt throw.
                    it.substring(0, 8).let { hexPart -> motionCounter = hexPart.toInt(16).toString() }
                    it.substring(8, 16).let { hexPart -> shockCounter = hexPart.toInt(16).toString() }
                    it.substring(16, 24).let { hexPart -> orientationChangeCounter = hexPart.toInt(16).toString() }
                    it.substring(24, 32).let { hexPart -> freeFallCounter = hexPart.toInt(16).toString() }
                    it.substring(32, 40).let { hexPart -> theftCounter = hexPart.toInt(16).toString() }
                    it.substring(40, 48).let { hexPart -> openCaseCounter = hexPart.toInt(16).toString() }
                }
                val status_lteM =  findViewById<TextView>(R.id.status_lteM)
                // Bit 1 of the 16-bit state word gives the join state. For example, 0x0002 shifted
                // right once is 1, and 1 and 1 is 1, so "Connected"; 0x0001 gives 0, so
                // "Disconnected". These characters are not uppercased, which toInt(16) does not
                // need.
                val hexState    = answer.substring(106, 110).toInt(16)
                val join_state  = ((hexState) shr 1) and 1
                if (join_state==1){
                    status_lteM.text="Connected"
                } else {
                    status_lteM.text="Disconnected"
                }

                // A follow-up command is written right after a status frame, and its reply arrives
                // as a separate broadcast. The early return keeps the position check below from
                // running on this frame.
                Helper.writeCMD("",this)

                displayAnswer()
                return
            }
        }
        if (answer.uppercase(Locale.ROOT).take(14) == "") {
            // The byte at characters 14–16 equal to 46 means the frame has no fix. Any other value
            // is treated as a fix, and the next 40 characters are decoded as latitude and
            // longitude.
            if (answer.substring(14, 16) == "46") {
                position_acq = false
                lastGPS = "No position"
            } else {
                position_acq = true
                // Gérer la présence d'une position GPS
                lastGPS = decodeGps(answer.substring(14, 54))
            }
        }
        // Reached for position frames and for any other reply, so the views are refreshed and the
        // send button is reset even when nothing was decoded.
        displayAnswer()
    }

    /**
     * Copies every cached string into its view and recolours the GPS text by position_acq. It then
     * greys the send button and disables sending, so each decoded reply ends any pending edit
     * state.
     */
    private fun displayAnswer() {
        findViewById<TextView>(R.id.status_custom_id).text = customID
        findViewById<TextView>(R.id.status_battery_level).text = batterylevel
        // Pour éviter le souci d'affichage si on n'a pas de position
        val gps: TextView = findViewById<TextView>(R.id.status_last_gps)
        gps.text = lastGPS
        if (position_acq) {
            gps.setTextColor(getColor(R.color.purple_500))
        } else {
            gps.setTextColor(getColor(R.color.ineo_dark_blue))
        }
        findViewById<TextView>(R.id.status_last_wifi).text = lastWifiMAC
        findViewById<TextView>(R.id.status_motion_counter).text = motionCounter
        findViewById<TextView>(R.id.status_choc_counter).text = shockCounter
        findViewById<TextView>(R.id.status_tilt_counter).text = orientationChangeCounter
        findViewById<TextView>(R.id.status_free_fall_counter).text = freeFallCounter
        findViewById<TextView>(R.id.status_theft_counter).text = theftCounter
        findViewById<TextView>(R.id.status_open_case_counter).text = openCaseCounter

        // Réinitialiser les éléments graphiques
        val send_conf = findViewById<ImageButton>(R.id.send_conf)
        send_conf.background = getDrawable(R.drawable.send_button_background_gray)
        send_conf.setImageResource(R.drawable.send_button_gray)
        enable_send = false
    }
    /**
     * Input must be exactly 40 hex characters, otherwise it returns an empty string. The first 20
     * characters are the latitude and the last 20 the longitude, and each half is 10 bytes of
     * ASCII text. For example, "2D34352E35" would read as "-45.5". The result is
     * "latitude/longitude", and any parse error also returns an empty string.
     */
    private fun decodeGps(hexString: String): String {
        if (hexString.length != 40) {
            return ""
        }
        return try {
            // Diviser la chaîne hexadécimale en deux parties
            val latitudeHex = hexString.substring(0, 20)
            val longitudeHex = hexString.substring(20, 40)

            // Each pair of hex digits becomes one character by its code, and the joined text must
            // parse as a Double, or the catch returns an empty string.
            val latitude = latitudeHex.chunked(2)
                .map { it.toInt(16).toChar() }
                .joinToString("")
                .toDouble()

            val longitude = longitudeHex.chunked(2)
                .map { it.toInt(16).toChar() }
                .joinToString("")
                .toDouble()

             "$latitude" + "/" + "$longitude"
        } catch (e: Exception) {
            return ""
        }
    }

// #################################################SUITE####################################################### //
    override fun onResume() {
        // The receiver is registered before the query coroutine starts, so the reply cannot arrive
        // unheard. The coroutine runs on the main thread, waits 1500 ms, locks swiping and then
        // writes the status query. Coming back to the page repeats the query each time.
        super.onResume()

        // Enregistrer le BroadcastReceiver
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter())
        // Récupérer les informations du device (demander CMD)
        job = CoroutineScope(Dispatchers.Main).launch {
            // METTRE UNE LOGIQUE DE VERIFICATION DU BUFFER POUR CHOISI DE L'AFFICHER.... // TODO
            delay(1500)
            // RECHERCHE DES INFOS AUPRES DU DEVICE
            blocSwipe = true;
            Helper.writeCMD("", this@Status) }
    }

    /**
     * Two actions are handled. A disconnect shows a toast and closes the page. A data broadcast
     * reads the hex string from the EXTRA_DATA extra, matches it against known replies (the first
     * matching branch wins), and then always passes it to decodeAnswer, whether or not a branch
     * matched.
     */
    private val gattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                    // Gestion de la déconnexion
                    Toast.makeText(applicationContext, "Disconnected", Toast.LENGTH_SHORT).show()
                    this@Status.finish()
                }
                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                    // When the extra is missing, getStringExtra returns null and the whole block
                    // is skipped, including decodeAnswer.
                    Log.d("Bluetooth", "ACTION AVAILABLE")
                    //lecture de la réponse BLE
                    intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")
                        ?.let { data ->
                            Log.w("ANSWER", "$data")
                            when {
                                data.uppercase(Locale.ROOT) == "" -> {
                                    // This and the following branches grey the send button and
                                    // write a follow-up command before showing an information
                                    // dialog built from the transfert_success layout. The dialog's
                                    // positive button sends another command when pressed.
                                    val send_conf = findViewById<ImageButton>(R.id.send_conf)
                                    send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                    send_conf.setImageResource(R.drawable.send_button_gray)
                                    Helper.writeCMD("",this@Status)
                                    // Cas à message Command Success
                                    val customView = layoutInflater.inflate(R.layout.transfert_success, null)
                                    val message = customView.findViewById<TextView>(R.id.text)
                                    message.text = "Clear Counters Done"
                                    // Créer la boîte de dialogue
                                    val dial = AlertDialog.Builder(this@Status)
                                        .setTitle("Information")
                                        .setView(customView)
                                        .setPositiveButton("") { _, _ ->
                                            Helper.writeCMD("",this@Status)
                                        }
                                        .create()
                                    // Appliquer le fond au cadre du Dialog
                                    val window = dial.window
                                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dial.show()
                                    // Sending is disabled again after a successful clear; the
                                    // failure branch below leaves enable_send unchanged.
                                    enable_send = false
                                }
                                data.uppercase(Locale.ROOT) == "" -> {
                                    // Cas à message Command Failed
                                    val customView = layoutInflater.inflate(R.layout.transfert_success, null)
                                    val message = customView.findViewById<TextView>(R.id.text)
                                    message.text = "Clear Counters Failed"
                                    // Créer la boîte de dialogue
                                    val dial = AlertDialog.Builder(this@Status)
                                        .setTitle("Information")
                                        .setView(customView)
                                        .setPositiveButton("") { _, _ ->
                                            Helper.writeCMD("",this@Status)
                                        }
                                        .create()
                                    // Appliquer le fond au cadre du Dialog
                                    val window = dial.window
                                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dial.show()
                                }
                                data.uppercase(Locale.ROOT) == "" -> {
                                    val send_conf = findViewById<ImageButton>(R.id.send_conf)
                                    send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                    send_conf.setImageResource(R.drawable.send_button_gray)
                                    Helper.writeCMD("",this@Status)
                                    // Cas à message Success
                                    val customView = layoutInflater.inflate(R.layout.transfert_success, null)
                                    val message = customView.findViewById<TextView>(R.id.text)
                                    message.text = "Custom ID updated"

                                    // Créer la boîte de dialogue
                                    val dial = AlertDialog.Builder(this@Status)
                                        .setTitle("Information")
                                        .setView(customView)
                                        .setPositiveButton("") { _, _ ->
                                            Helper.writeCMD("",this@Status)
                                        }
                                        .create()
                                    // Appliquer le fond au cadre du Dialog
                                    val window = dial.window
                                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dial.show()
                                    enable_send = false
                                }
                                data.uppercase(Locale.ROOT) == "" -> {
                                    val send_conf = findViewById<ImageButton>(R.id.send_conf)
                                    send_conf.background = getDrawable(R.drawable.send_button_background_gray)
                                    send_conf.setImageResource(R.drawable.send_button_gray)
                                    Helper.writeCMD("",this@Status)
                                    // Cas à message Failed
                                    val customView = layoutInflater.inflate(R.layout.transfert_success, null)
                                    val message = customView.findViewById<TextView>(R.id.text)
                                    message.text = "Custom ID update failed"

                                    // Créer la boîte de dialogue
                                    val dial = AlertDialog.Builder(this@Status)
                                        .setTitle("Information")
                                        .setView(customView)
                                        .setPositiveButton("") { _, _ ->
                                        }
                                        .create()
                                    // Appliquer le fond au cadre du Dialog
                                    val window = dial.window
                                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dial.show()
                                    enable_send = false
                                }
                                (data.uppercase(Locale.ROOT) == "") || (data.uppercase(Locale.ROOT
                                    ) == "") || (data.uppercase(Locale.ROOT) == "") -> {
                                    // This branch sends a command and shows a dialog whose
                                    // positive button removes the bond with the current device.
                                    Helper.writeCMD("",this@Status)
                                    // Cas à message avec suppression de l'appairage
                                    val customView = layoutInflater.inflate(R.layout.transfert_success, null)

                                    // Créer la boîte de dialogue
                                    val dial = AlertDialog.Builder(this@Status)
                                        .setTitle("Information")
                                        .setView(customView)
                                        .setPositiveButton("") { _, _ ->
                                            val bluetoothManager = getSystemService(BluetoothManager::class.java)
                                            val mBluetoothAdapter = bluetoothManager?.adapter
                                            // The device is looked up again by the address stored
                                            // in Helper_val, and the adapter is forced non-null.
                                            val bluetoothDevice = mBluetoothAdapter!!.getRemoteDevice(Helper_val.deviceAddress)
                                            unpairDevice(bluetoothDevice)
                                        }
                                        .create()
                                    // Appliquer le fond au cadre du Dialog
                                    val window = dial.window
                                    window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dial.show()
                                }
                                (data.uppercase(Locale.ROOT) == "") || (data.uppercase(Locale.ROOT
                                    ) == "") || (data.uppercase(Locale.ROOT) == "") -> {
                                    // These replies only trigger a follow-up command, with no
                                    // dialog.
                                    Helper.writeCMD("",this@Status)
                                }
                            }
                            // Runs after every branch above, so a reply that already opened a
                            // dialog still goes through frame decoding and then displayAnswer.
                            this@Status.decodeAnswer(data)
                        }
                }
                else -> {}
            }
        }
    }

    /**
     * Filter for the local broadcasts this page registers for. Only the disconnect and
     * data-available actions do anything in the receiver; the other actions fall to its empty else
     * branch.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter = IntentFilter().apply {
        addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
        addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
        addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
        addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
        // Listed as an action here, although the receiver reads the same string only as an intent
        // extra name.
        addAction("com.example.bluetooth.le.EXTRA_DATA")
    }

    // Détecteur de geste
    inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * A fling counts as a page swipe only when its horizontal travel is larger than its
         * vertical travel and no status query is pending. It always returns true, so the fling is
         * reported as handled even when ignored.
         */
        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            // If the start event is null, its position is taken as 0. For example, a start at
            // x=500 and end at x=200 with y moving 40 gives diffX=-300, so it is a left swipe.
            val diffX = e2.x - (e1?.x ?: 0f)
            val diffY = e2.y - (e1?.y ?: 0f)
            if (Math.abs(diffX) > Math.abs(diffY) && !blocSwipe) {
                if (diffX > 0) {
                    // Gestion du swipe vers la droite
                    onSwipeRight()
                } else {
                    // Gestion du swipe vers la gauche
                    onSwipeLeft()
                }
            }
            return true
        }
    }
    /**
     * A left swipe opens the Location page, sliding the new page in from the right, and finishes
     * this one.
     */
    private fun onSwipeLeft() {
        // Action à exécuter lors d'un swipe vers la gauche
        val intent = Intent(this, Location::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        this.finish()
    }
    /**
     * A right swipe opens the Other_Setup page with the mirror animation and finishes this one.
     */
    private fun onSwipeRight() {
        // Action à exécuter lors d'un swipe vers la droite
        val intent = Intent(this, Other_Setup::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        this.finish()
    }

    /**
     * Back closes the Bluetooth service as well as leaving the page, so it behaves like the
     * disconnect button rather than plain navigation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Connect.bluetoothService!!.close()
        this.finish()
    }

    /**
     * Undoes onResume: it unregisters the receiver and cancels the delayed query, so no command or
     * reply handling happens while the page is not in the foreground.
     */
    override fun onPause() {
        super.onPause()

        // Désenregistrer le BroadcastReceiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)

        // Arrêter la coroutine lorsque l'activité n'est plus visible
        job?.cancel()
    }
}
