/*
 * Shows and changes a Bluetooth device's join state and run/storage mode, and lets the user save
 * the device's read parameters to a file or load them back from one. Replies come in as hex
 * strings through a local broadcast receiver that onResume registers and onPause unregisters. The
 * receiver sorts each reply by its leading characters, updates the labels and flags, and shows
 * dialogs. Buttons send hex commands through Helper.writeCMD and stay inert while isLoading is
 * true. That flag holds from each onResume until a status reply arrives, about 1.5 seconds after
 * the status request goes out. The blocSwipe flag stops swipe navigation while a request is
 * waiting for its reply.
 */
package com.example.ins_tracer_cell_client.page

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.net.Uri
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
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.example.ins_tracer_cell_client.FileManager.FileManager
import com.example.ins_tracer_cell_client.R
import com.example.ins_tracer_cell_client.helper.Helper
import com.example.ins_tracer_cell_client.helper.Helper_val

import java.io.IOException
import java.lang.reflect.Method
import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

/**
 * Every swipe, and every menu item that opens a page, starts that page and then finishes this one.
 */
class Profile_Management : AppCompatActivity() {
    /**
     * True while the label reads "Run Mode". The On button reads this flag to choose which
     * commands to send, then flips it.
     */
    private var on_state = false
    /**
     * Set to true as soon as a join is requested, before any reply. An 8302 status reply
     * overwrites it, and a join error restores it from textState. The join button does nothing
     * while it is true.
     */
    private var join_state = false
    /**
     * True from each onResume until an 8302 status reply arrives. Until then, every button except
     * refresh ignores clicks.
     */
    private var isLoading = true
    /**
     * The join label text saved just before it is replaced by "Joining...", so the error paths can
     * put it back.
     */
    private var textState : String = ""
    /**
     * The delayed status request launched in onResume. Cancelling it in onPause stops the write
     * from firing after the page has left the foreground.
     */
    private var job: Job? = null
    /**
     * Set to true when a request goes out and cleared by the matching reply. While it is true,
     * onFling ignores horizontal swipes, so the page is not left in the middle of an exchange.
     */
    private var blocSwipe = false

    // Menu app
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.app_menu, menu)
        if (menu is MenuBuilder) {
            // setOptionalIconsVisible exists only on the AppCompat MenuBuilder implementation,
            // hence the type check. Without it, overflow items show no icons.
            menu.setOptionalIconsVisible(true)
        }
        val menuItem = menu?.findItem(R.id.menu_connexion)
        // Wraps the connection item's title in a bold span covering its whole length, so that
        // entry stands out from the page entries.
        val spannable = SpannableString(menuItem?.title)
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        menuItem?.title = spannable
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_connexion -> {
                // Closes the shared service and leaves the page. The !! throws if the service is
                // null, whereas onBackPressed checks for null first.
                Connect.bluetoothService!!.close()
                finish()
                return true
            }
            // Each page entry starts its page and then finishes this one, so pages replace each
            // other rather than piling up.
            R.id.menu_status -> {
                val intent = Intent(this, Status::class.java)
                startActivity(intent)
                finish()
                return true
            }
            R.id.menu_location -> {
                val intent = Intent(this, Location::class.java)
                startActivity(intent)
                finish()
                return true
            }
            R.id.menu_profil_management -> {
                // Picking this same page builds a fresh instance and finishes the current one,
                // which reruns onResume and so sends a new status request.
                val intent = Intent(this, Profile_Management::class.java)
                startActivity(intent)
                finish()
                return true
            }
            R.id.menu_location_setup -> {
                val intent = Intent(this, Location_Setup::class.java)
                startActivity(intent)
                finish()
                return true
            }
            R.id.menu_transmission_setup -> {
                val intent = Intent(this, Transmission_Setup::class.java)
                startActivity(intent)
                finish()
                return true
            }
            R.id.menu_motion_setup -> {
                val intent = Intent(this, Motion_Setup::class.java)
                startActivity(intent)
                finish()
                return true
            }
            R.id.menu_events_setup -> {
                val intent = Intent(this, Events_Setup::class.java)
                startActivity(intent)
                finish()
                return true
            }
            R.id.menu_other_setup -> {
                val intent = Intent(this, Other_Setup::class.java)
                startActivity(intent)
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
    //Fin du menu

    // Bluetooth Receiver
    private val gattUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Only the disconnect and data actions do anything; the connected and services-discovered
        // actions are accepted and ignored.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.example.bluetooth.le.ACTION_GATT_CONNECTED" -> {
                }
                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                    // Losing the link closes the page; onPause then unregisters this receiver.
                    Toast.makeText(applicationContext, "Disconnected", Toast.LENGTH_SHORT).show()
                    finish()
                }
                "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" -> {
                }
                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                    Log.d("Bluetooth", "ACTION AVAILABLE")
                    // The reply arrives as a hex string in the extra; a missing extra is ignored.
                    val reponse = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")
                    if (reponse != null) {

                        // Affichage réponse console
                        Log.i("Reponse", reponse)
                        // The first four characters are matched case-insensitively, and every
                        // handled case returns, so the longer prefix chain below only sees replies
                        // that start with none of 8302, 8401 or 8405.
                        when(reponse.take(4).uppercase(Locale.ROOT)){
                            // Mise a jour de l'état des deux toggle Joined / On Off
                            "8302" ->{
                                // A status reply ends the loading phase and releases the swipe
                                // lock, so buttons and swipes work again.
                                isLoading = false
                                blocSwipe = false
                                // Join / Unjoin mis a jour
                                val stateValue = reponse.substring(8,12).toInt(16)
                                val joined = (stateValue shr 1) and 0x01
                                val join_unjoin = findViewById<TextView>(R.id.profile_management_joinned_unjoinned)
                                if (joined == 1) {
                                    join_unjoin.text = "JOINED"
                                    join_state = true
                                } else {
                                    join_unjoin.text = "UNJOINED"
                                    join_state = false
                                }

                                // On / Off mis a jour
                                val modeValue = reponse.takeLast(4).toInt(16)
                                // Bit 0 of the last four hex characters picks the mode: 0 means
                                // Run Mode, so a reply ending "0000" shows Run Mode and one ending
                                // "0001" shows Storage Mode.
                                val on_i = (modeValue shr 0) and 0x01
                                val profil_management_on_off = findViewById<TextView>(R.id.profile_management_on_off)
                                if (on_i == 0) {
                                    profil_management_on_off.text = "Run Mode"
                                    on_state = true
                                } else {
                                    profil_management_on_off.text = "Storage Mode"
                                    on_state = false
                                }
                                // Réponse traitée, pas d'autre vérification
                                return
                            }

                            //Réponse 8401
                            "8401" ->{
                                // The last four characters are uppercased before comparing, so
                                // "7000" and "0200" both select the success layout and anything
                                // else selects write_nok.
                                val result = reponse.takeLast(4).uppercase(Locale.ROOT)
                                if (result == "0200" || result == "7000"){
                                    val dialogViewWrite = layoutInflater.inflate(R.layout.write_ok, null)
                                    // The button listeners are empty because AlertDialog dismisses
                                    // itself on any button click, which is all these dialogs need.
                                    val dial = AlertDialog.Builder(this@Profile_Management)
                                        .setTitle("Information")
                                        .setView(dialogViewWrite)
                                        .setPositiveButton("OK") { dialog, _ ->
                                        }
                                        .create()
                                    // The window exists once create() has run, so the popup
                                    // background is applied before show() displays it.
                                    val wd = dial.window!!
                                    wd.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dial.show()
                                }
                                else {

                                    val dialogViewWrite = layoutInflater.inflate(R.layout.write_nok, null)
                                    val dial = AlertDialog.Builder(this@Profile_Management)
                                        .setTitle("Information")
                                        .setView(dialogViewWrite)
                                        .setPositiveButton("OK") { dialog, _ ->
                                        }
                                        .create()
                                    val wd = dial.window!!
                                    wd.setBackgroundDrawableResource(R.drawable.popup_background)
                                    dial.show()
                                }
                                return
                            }

                            //Write props OK
                            "8405" ->{
                                // Any reply starting with 8405 gets the success dialog, whatever
                                // follows the prefix.
                                val dialogViewWrite = layoutInflater.inflate(R.layout.write_ok, null)
                                val dial = AlertDialog.Builder(this@Profile_Management)
                                    .setTitle("File Name")
                                    .setView(dialogViewWrite)
                                    .setPositiveButton("Ok") { dialog, _ ->
                                    }
                                    .create()
                                val wd = dial.window!!
                                wd.setBackgroundDrawableResource(R.drawable.popup_background)
                                dial.show()
                                return
                            }

                            else -> {}
                        }

                        // Looked up once here because several branches below read or reset the
                        // join label.
                        val join_unjoin = findViewById<TextView>(R.id.profile_management_joinned_unjoinned)

                        //Lecture des params envoyé
                        if (reponse.uppercase(Locale.ROOT).take(10) == "010A038307"){
                            val jsonObject = JSONObject()
                            // The reply must be at least 114 characters long. Field widths of 16,
                            // 30, 2, 4, 8, 8 and 8 characters equal twice the byte counts 08, 0F,
                            // 01, 02, 04, 04, 04 that follow each key in the read request and in
                            // lireFichier. The four characters skipped before each field sit where
                            // that key and count would be, for example 30 to 34 ahead of field 60.
                            var result = reponse.uppercase(Locale.ROOT).substring(14, 30)
                            jsonObject.put("F5", result)
                            result = reponse.uppercase(Locale.ROOT).substring(34, 64)
                            jsonObject.put("60", result)
                            result = reponse.uppercase(Locale.ROOT).substring(68, 70)
                            jsonObject.put("37", result)
                            result = reponse.uppercase(Locale.ROOT).substring(74, 78)
                            jsonObject.put("3D", result)
                            result = reponse.uppercase(Locale.ROOT).substring(82, 90)
                            jsonObject.put("F8", result)
                            result = reponse.uppercase(Locale.ROOT).substring(94, 102)
                            jsonObject.put("F4", result)
                            result = reponse.uppercase(Locale.ROOT).substring(106, 114)
                            jsonObject.put("7F", result)

                            // The values are already captured in jsonObject, so the file name
                            // prompt only decides where they are stored, or, on Cancel, discards
                            // them.
                            val dialogViewWrite = layoutInflater.inflate(R.layout.file_name, null)
                            val name = dialogViewWrite.findViewById<EditText>(R.id.name)
                            val dial = AlertDialog.Builder(this@Profile_Management)
                                .setTitle("File Name")
                                .setView(dialogViewWrite)
                                .setPositiveButton("Save") { dialog, _ ->
                                    val specialChars = "!@#$;:/%£^°(){}\"\\.?,%^&*"
                                    val pattern = "[$specialChars]".toRegex()
                                    // An empty name or a name containing any listed character is
                                    // replaced by the default name, with a toast telling the user.
                                    if (name.text.toString().length == 0 || pattern.containsMatchIn(name.text.toString())) {
                                        Toast.makeText(this@Profile_Management, "File name contain unautorized caracter, file is Renamed as : Tracer-Cell-GPS", Toast.LENGTH_LONG).show()
                                        name.setText("Tracer-Cell-GPS")
                                    }

                                    // The name is set on FileManager before an instance is built
                                    // and handed the JSON text, indented four spaces, through
                                    // addLog.
                                    FileManager.logFileName = name.text.toString()
                                    val fileManager = FileManager(this@Profile_Management)
                                    val jsonString = jsonObject.toString(4)
                                    fileManager.addLog(jsonString)

                                }
                                .setNegativeButton("Cancel") { dialog, _ ->
                                }
                                .create()
                            val wd = dial.window!!
                            wd.setBackgroundDrawableResource(R.drawable.popup_background)
                            dial.show()
                        }

                        //Résultat de l'écriture des params
                        else if (reponse.uppercase(Locale.ROOT).take(10) == "010A038407"){
                            val answer = reponse.uppercase(Locale.ROOT)
                            var errorTXT : String = ""

                            val dialogViewWrite = layoutInflater.inflate(R.layout.write_ok, null)
                            val texte = dialogViewWrite.findViewById<TextView>(R.id.text)
                            // Each key counts as failed when the key followed by FF appears
                            // anywhere in the reply, and failed keys are joined as two-character
                            // codes in this fixed order.
                            if(answer.contains("F5FF"))        errorTXT += "F5"
                            if(answer.contains("60FF"))        errorTXT += "60"
                            if(answer.contains("37FF"))        errorTXT += "37"
                            if(answer.contains("3DFF"))        errorTXT += "3D"
                            if(answer.contains("F8FF"))        errorTXT += "F8"
                            if(answer.contains("F4FF"))        errorTXT += "F4"
                            if(answer.contains("7FFF"))        errorTXT += "7F"

                            if(errorTXT != ""){
                                // With more than one failure the codes are separated for display,
                                // for example "F537" becomes "F5 / 37"; a single "F5" is shown as
                                // is.
                                if (errorTXT.length > 2){
                                    val chunks = errorTXT.chunked(2)
                                    errorTXT = chunks.joinToString(" / ")
                                }
                                // With no failures the text in the write_ok layout is left
                                // untouched.
                                texte.text = "Failed to write param : "+errorTXT
                            }

                            val dial = AlertDialog.Builder(this@Profile_Management)
                                .setTitle("Information")
                                .setView(dialogViewWrite)
                                .setPositiveButton("OK") { dialog, _ ->
                                }
                                .create()
                            val wd = dial.window!!
                            wd.setBackgroundDrawableResource(R.drawable.popup_background)
                            dial.show()

                        }

                        //Info Write on Join
                        else if (reponse.uppercase(Locale.ROOT).take(6) == "970100"){
                            blocSwipe = false
                            // The join was accepted. The status request one second later lets the
                            // 8302 reply replace "Joining..." with the device's reported state.
                            Handler(Looper.getMainLooper()).postDelayed({
                                Helper.writeCMD("030276020202", this@Profile_Management)
                            }, 1000)
                        }

                        //Error Join
                        else if (reponse.uppercase(Locale.ROOT).take(6) == "9701FF"){
                            blocSwipe = false
                            // The join failed, so the label and join_state go back to what they
                            // were before the button was pressed.
                            join_unjoin.text = textState
                            if (textState == "JOINED") join_state = true else join_state = false
                        }

                        else if (reponse.uppercase(Locale.ROOT).take(16) == "010A03B38401F700"){

                        }

                        else if (reponse.uppercase(Locale.ROOT).take(10) == "010A018C00"){

                        }

                        else if (reponse.uppercase(Locale.ROOT).take(14) == "010A0384017000"){

                        }

                        else if (reponse.uppercase(Locale.ROOT).take(8) == "010A0382"){

                        }

                        else if (reponse.uppercase(Locale.ROOT).take(8) == "010A0383"){

                        }

                        else if (reponse.uppercase(Locale.ROOT).take(8) == "010A0183"){

                        }

                        //Status
                        else if (reponse.uppercase(Locale.ROOT).take(6) == "970000"){

                        }

                        else if (reponse.uppercase(Locale.ROOT).take(6) == "970100"){

                        } else {
                            // This is an unexpected reply. A pending join's label is restored and
                            // the raw reply is shown.
                            blocSwipe = false
                            // The label is restored only while it still reads "Joining...", so a
                            // label already set by a status reply is not overwritten.
                            if (join_unjoin.text.toString() == "Joining...") {
                                join_unjoin.text = textState
                                if (textState == "JOINED") join_state = true else join_state = false
                            }
                            val dialogViewWrite = layoutInflater.inflate(R.layout.transfert_success, null)
                            val texte = dialogViewWrite.findViewById<TextView>(R.id.text)
                            // The unexpected reply is shown uppercased in the transfert_success
                            // layout's text field.
                            texte.text = "Error : "+ reponse.uppercase(Locale.ROOT)
                            val dial = AlertDialog.Builder(this@Profile_Management)
                                .setTitle("Information")
                                .setView(dialogViewWrite)
                                .setPositiveButton("OK") { dialog, _ ->
                                }
                                .create()
                            val wd = dial.window!!
                            wd.setBackgroundDrawableResource(R.drawable.popup_background)
                            dial.show()
                        }
                    }
                }
            }
        }
    }

    //Reading file manager
    private val READ_REQUEST_CODE = 123

    //OnCreate
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.profile_management_page)
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.menuApp)
        setSupportActionBar(toolbar)
        // Replaces the toolbar's default overflow icon with the app's menu drawable.
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.menu)

        // Gestionnaire de gestes Swipe
        val gestureDetector = GestureDetector(this, SwipeGestureListener())
        // Appliquer le gestionnaire de gestes à la vue principale
        val rootView = findViewById<View>(R.id.main_page)
        // Returning true consumes every touch, including the initial down event, which
        // GestureDetector needs to see before it can report a fling.
        rootView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

        //Le dessin et avant le menu de bar
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The window no longer fits system bars, so the root view is padded at the top and bottom
        // by the bar sizes to keep content clear of them; the left and right padding are kept.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val statusBarHeight = systemBarsInsets.top
            val navigationBarHeight = systemBarsInsets.bottom
            v.setPadding(v.paddingLeft, statusBarHeight, v.paddingRight, navigationBarHeight)
            insets
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        val insetsController = WindowCompat.getInsetsController(window, rootView)
        // Light bar appearance gives dark icons, drawn over bars coloured color_ineo_1 below.
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true
        window.statusBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.color_ineo_1)

        // Gestion du dashboard
        val join_unjoin = findViewById<TextView>(R.id.profile_management_joinned_unjoinned)
        val profil_management_join = findViewById<Button>(R.id.profile_management_join)
        // Joining is only offered once loading is done and the device is not already marked
        // joined.
        profil_management_join.setOnClickListener {
            if (isLoading == false) {
                if(join_state == false) {
                    blocSwipe = true
                    Helper.writeCMD("1700000000000000", this)
                    // The current label is saved before it is overwritten, so the error branches
                    // can restore it.
                    textState = join_unjoin.text.toString()
                    join_unjoin.text = "Joining..."
                    join_state = true
                }
            }
        }

        val profile_management_factory = findViewById<Button>(R.id.profile_management_factory)
        // Only the dialog's OK button sends anything; Return just closes the dialog.
        profile_management_factory.setOnClickListener {
            if (isLoading == false) {
                //Popup de verification format
                val dialogViewWrite = layoutInflater.inflate(R.layout.warning_sure, null)
                val dial = AlertDialog.Builder(this@Profile_Management)
                    .setTitle("WARNING")
                    .setView(dialogViewWrite)
                    .setPositiveButton("OK") { dialog, _ ->
                        Helper.writeCMD("01090304017003123456", this@Profile_Management)

                        //1 seconde après ce write, envoi du second write puis désappairage du Bluetooth
                        Handler(Looper.getMainLooper()).postDelayed({
                            Helper.writeCMD("010901000CFE", this@Profile_Management)
                            join_unjoin.text = "UNJOINING..."
                            join_state = false

                            val bluetoothManager = getSystemService(BluetoothManager::class.java)
                            val mBluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter
                            // The !! throws if the phone has no Bluetooth adapter. The device is
                            // looked up by the address kept in Helper_val.
                            val device: BluetoothDevice = mBluetoothAdapter!!.getRemoteDevice(Helper_val.deviceAddress)

                            Handler(Looper.getMainLooper()).postDelayed({
                                unpairDevice(device)
                            }, 500)

                        }, 1000)
                    }
                    .setNegativeButton("Return") { dialog, _ ->
                    }
                    .create()
                val wd = dial.window!!
                wd.setBackgroundDrawableResource(R.drawable.popup_background)
                dial.show()
            }
        }

        val profil_management_on = findViewById<Button>(R.id.profile_management_on)
        val profil_management_on_off = findViewById<TextView>(R.id.profile_management_on_off)
        // The label and flag change immediately, without waiting for a reply; the next 8302 status
        // reply overwrites them with the device's state.
        profil_management_on.setOnClickListener {
            if (isLoading == false) {
                if (on_state) {
                    Helper.writeCMD("010903330401F718000000000000000000000000000000000000000000000000", this@Profile_Management)
                    // The no-argument Handler binds to the calling thread's looper, which here is
                    // the main thread because click listeners run there. The second write goes out
                    // 200 ms after the first.
                    Handler().postDelayed({
                        Helper.writeCMD("0401028200010001", this@Profile_Management)
                    }, 200)
                    profil_management_on_off.text = "Storage Mode"
                    on_state = false
                } else {
                    Helper.writeCMD("0401028200010000", this@Profile_Management)
                    profil_management_on_off.text = "Run Mode"
                    on_state = true
                }
            }
        }

        val profil_management_setup_reading = findViewById<Button>(R.id.profile_management_setup_reading)
        profil_management_setup_reading.setOnClickListener {
            if (isLoading == false) {
                // Requests the seven parameters that the 010A038307 branch of the receiver parses
                // and offers to save.
                Helper.writeCMD("0109030307F508600F37013D02F804F4047F04", this@Profile_Management)
            }
        }

        val profil_management_load_profile = findViewById<Button>(R.id.profile_management_load_profile)
        profil_management_load_profile.setOnClickListener {
            if(isLoading == false){
                // Ouvrir l'interface de sélection de fichier
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "text/plain"
                // The picked document comes back in onActivityResult tagged with
                // READ_REQUEST_CODE.
                startActivityForResult(intent, READ_REQUEST_CODE)
            }
        }
        val refresh = findViewById<Button>(R.id.refreshInfo)
        refresh.setOnClickListener {
            // Refresh is not gated by isLoading, so it can re-request status even during the
            // loading phase.
            blocSwipe = true
            Helper.writeCMD("030276020202", this@Profile_Management)
        }
    }

    //Fonction de dejumelage du bluethooth
    fun unpairDevice(device: BluetoothDevice) {
        try {
            // removeBond is not part of the public BluetoothDevice API, so it is looked up and
            // invoked by reflection. Any failure is printed and swallowed.
            val method: Method = device.javaClass.getMethod("removeBond")
            method.invoke(device)
            println("Appairage supprimé avec succès")
        } catch (e: Exception) {
            e.printStackTrace()
            println("Échec de la suppression de l’appairage")
        }
    }

    override fun onResume() {
        super.onResume()

        //Verification si toujours connecté en bluetooth
        if (Connect.bluetoothService != null) {
            // finish() does not stop the rest of onResume, so the receiver is still registered
            // here and is unregistered again in onPause.
            if (!Connect.bluetoothService!!.isConnected()) finish()
        }

        //Instanciation du receiver bluetooth
        LocalBroadcastManager.getInstance(this).registerReceiver(
            gattUpdateReceiver, makeGattUpdateIntentFilter())

        //Request param
        isLoading = true
        // The coroutine runs on the main dispatcher, so it may touch UI state. Because its scope
        // is not tied to the lifecycle, onPause must cancel it.
        job = CoroutineScope(Dispatchers.Main).launch{
            delay(1500)
            blocSwipe = true
            Helper.writeCMD("030276020202", this@Profile_Management)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so no replies are handled while the page is
        // paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
        if(job != null) job!!.cancel()
    }

    // Fonction Swipe Next Left
    private fun onSwipeLeft() {
        // A leftward fling moves forward to Location_Setup, sliding the new page in from the
        // right.
        val intent = Intent(this, Location_Setup::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }

    // Fonction Swipe Previous Right
    private fun onSwipeRight() {
        // A rightward fling goes back to Location, sliding the new page in from the left.
        val intent = Intent(this, Location::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only this page's own picker request with a successful result is handled; a cancelled
        // pick is ignored.
        if (requestCode == READ_REQUEST_CODE && resultCode == RESULT_OK) {
            data?.data?.let { uri ->
                lireFichier(uri)
            }
        }
    }

    private fun lireFichier(uri: Uri) {
        try {
            // openInputStream may return null, in which case nothing happens; use closes the
            // stream afterward.
            val inputStream = contentResolver.openInputStream(uri)
            inputStream?.use { stream ->
                val line = stream.bufferedReader().readText()

                val jsonObject = JSONObject(line)
                // A missing key falls back to "Unknow" and is then skipped. A key whose stored
                // value is literally "Unknow" is skipped the same way.
                val param_F5 = jsonObject.optString("F5", "Unknow")
                val param_60 = jsonObject.optString("60", "Unknow")
                val param_37 = jsonObject.optString("37", "Unknow")
                val param_3D = jsonObject.optString("3D", "Unknow")
                val param_F8 = jsonObject.optString("F8", "Unknow")
                val param_F4 = jsonObject.optString("F4", "Unknow")
                val param_7F = jsonObject.optString("7F", "Unknow")
                var nb_param = 0
                var cmd = ""

                if(param_F5 != "Unknow"){
                    // Each present key is appended as key, count and value, always in the order
                    // F5, 60, 37, 3D, F8, F4, 7F, with the value text taken from the file as is.
                    cmd += "F508" + param_F5
                    nb_param++
                }
                if(param_60 != "Unknow"){
                    cmd += "600F" + param_60
                    nb_param++
                }
                if(param_37 != "Unknow"){
                    cmd += "3701" + param_37
                    nb_param++
                }
                if(param_3D != "Unknow"){
                    cmd += "3D02" + param_3D
                    nb_param++
                }
                if(param_F8 != "Unknow"){
                    cmd += "F804" + param_F8
                    nb_param++
                }
                if(param_F4 != "Unknow"){
                    cmd += "F404" + param_F4
                    nb_param++
                }
                if(param_7F != "Unknow"){
                    cmd += "7F04" + param_7F
                    nb_param++
                }

                // The count is written as two hex digits, for example 3 keys give "03" and 7 give
                // "07".
                val nb_params = Integer.toString(nb_param, 16).padStart(2, '0')
                Log.i("Load Profile", "param_F5 : $param_F5 | param_60 : $param_60 | param_37 : $param_37 | param_3D : $param_3D | param_F8 : $param_F8 | param_F4 : $param_F4 | param_7F : $param_7F")
                Log.e("OUI", "01090304" + nb_params + cmd)

                // A file with none of the seven keys shows no dialog and sends nothing. With only
                // F5 set to "0011223344556677", Sure sends "0109030401F5080011223344556677".
                if(nb_param > 0) {
                    //Popup
                    val dialogViewWrite = layoutInflater.inflate(R.layout.load_sure, null)
                    val dial = AlertDialog.Builder(this@Profile_Management)
                        .setTitle("File Name")
                        .setView(dialogViewWrite)
                        .setPositiveButton("Sure") { dialog, _ ->
                            Helper.writeCMD("01090304" + nb_params + cmd, this@Profile_Management)
                        }
                        .setNegativeButton("Cancel") { dialog, _ ->
                        }
                        .create()
                    val wd = dial.window!!
                    wd.setBackgroundDrawableResource(R.drawable.popup_background)
                    dial.show()
                }
            }
        } catch (e: IOException) {
            // Read and parse failures both end in the same toast; the stack trace goes to the log.
            e.printStackTrace()
            Toast.makeText(this, "Unable to read the profile file", Toast.LENGTH_SHORT).show()
        } catch (e: JSONException) {
            e.printStackTrace()
            Toast.makeText(this, "Unable to read the profile file", Toast.LENGTH_SHORT).show()
        }
    }

    // Gestion baton retour
    override fun onBackPressed() {
        // After the default back handling, the shared service is closed if one exists, so leaving
        // this page also drops the link.
        super.onBackPressed()
        if(Connect.bluetoothService != null) {
            Connect.bluetoothService!!.close()
        }
        finish()
    }
    //Le reste ça dispacth et ça gere le Swipe
    private inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // When the start event is missing, 0 is used, so the distance is measured from the
            // screen edge. For example, diffX = -200 with diffY = 30 counts as a left swipe.
            val diffX = e2.x - (e1?.x ?: 0f)
            val diffY = e2.y - (e1?.y ?: 0f)
            // A fling counts only when its horizontal distance beats its vertical one and no
            // request is pending.
            if (abs(diffX) > abs(diffY) && !blocSwipe) {
                if (diffX > 0) {
                    onSwipeRight()
                } else {
                    onSwipeLeft()
                }
            }
            // The fling is reported as handled even when it is ignored.
            return true
        }
    }
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        // These actions cover every case that the receiver's when statement checks.
        return IntentFilter().apply {
            addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
            addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
            addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
            addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
            addAction("com.example.bluetooth.le.EXTRA_DATA")
        }
    }
}
