/*
 * Start page that asks for the Bluetooth and location permissions the platform version needs, then
 * runs a BLE scan whose results fill two parallel lists: devices, and the name/address rows a
 * SimpleAdapter shows. Tapping a row stops the scan, stores the device's name and address in
 * Helper_val, shows the loading dialog and opens a new BluetoothService kept in the companion. A
 * local receiver, live only between onResume and onPause, closes the dialog on the
 * services-discovered or disconnected broadcast and opens Status only on the first. The scan
 * restarts on each resume and after the permission answer, and it stops on pause and on connect.
 */
package com.example.ins_tracer_cell_client.page

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.example.ins_tracer_cell_client.R
import com.example.ins_tracer_cell_client.bluetooth.BluetoothService
import com.example.ins_tracer_cell_client.helper.Helper_val
import com.example.ins_tracer_cell_client.loading.showLoading

/**
 * Start page: lists the tracers that a BLE scan finds and connects to the one tapped, then opens
 * Status once the tracer's services are discovered.
 */
@SuppressLint("MissingPermission")
class Connect : AppCompatActivity() {

    /**
     * A companion field, so the link outlives this activity and the later pages can reach it.
     */
    companion object {
        /** The link to the connected tracer; every page closes it when the user leaves. */
        var bluetoothService: BluetoothService? = null
    }

    /**
     * Three sets by API level. For example, on API 30 (R, below S) only fine location is asked
     * for, and from S on the two Bluetooth runtime permissions are added.
     */
    private val permissions = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> arrayOf(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // Saving a profile in the Download folder needs this one up to Android 10.
        else -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * devices and rows are always added to and cleared together, so a row's list position is also
     * its index in devices.
     */
    private val devices = mutableListOf<BluetoothDevice>()
    private val rows = mutableListOf<Map<String, String>>()
    private lateinit var listAdapter: SimpleAdapter
    private var scanner: BluetoothLeScanner? = null
    /**
     * Every activity instance makes a fresh dialog; onCreate swaps in a restored one when it
     * exists.
     */
    private var loadingDialog = showLoading()

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            // Deduplicated by address: later advertisements from a known device add no row, and
            // its first-seen name stays.
            if (devices.none { it.address == device.address }) {
                devices.add(device)
                // A device with no advertised name shows an empty name line.
                rows.add(mapOf("name" to (device.name ?: ""), "address" to device.address))
                listAdapter.notifyDataSetChanged()
            }
        }
    }

    private val gattUpdateReceiver = object : BroadcastReceiver() {
        // Either ends the connection attempt: the tracer is ready, or the link failed.
        override fun onReceive(context: Context, intent: Intent) {
            // isAdded guards the dismiss, since a broadcast can come when no dialog is shown.
            if (loadingDialog.isAdded) loadingDialog.dismiss()
            // A disconnect only closes the dialog; the user stays here and can tap another device.
            if (intent.action == "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED") {
                startActivity(Intent(this@Connect, Status::class.java))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_page)
        // After a restart (a turned screen), the dialog showing is the one restored under its tag.
        loadingDialog = supportFragmentManager.findFragmentByTag("loading_dialog") as? showLoading ?: loadingDialog

        // The "name" key fills textViewName and the "address" key fills textViewItem, as
        // ConnectTest checks.
        listAdapter = SimpleAdapter(this, rows, R.layout.list_device, arrayOf("name", "address"),
            intArrayOf(R.id.textViewName, R.id.textViewItem))
        val list = findViewById<ListView>(R.id.selectDeviceList)
        list.adapter = listAdapter
        // position indexes devices directly because rows are kept in step with it.
        list.setOnItemClickListener { _, _, position, _ -> connect(devices[position]) }

        findViewById<Button>(R.id.selectDeviceRefresh).setOnClickListener { scan() }

        // The answer arrives in onRequestPermissionsResult, which ignores request code 1 and the
        // grant results.
        ActivityCompat.requestPermissions(this, permissions, 1)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Rescans whatever the user answered; scan() checks the permissions itself and returns
        // silently if any is missing.
        scan()
    }

    override fun onResume() {
        super.onResume()
        // Registered only while the page is in the foreground, so broadcasts sent while it is
        // paused are not seen here.
        LocalBroadcastManager.getInstance(this).registerReceiver(gattUpdateReceiver, IntentFilter().apply {
            addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
            addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
        })
        // On first launch this runs before the permission answer, so it usually returns at the
        // permission check until the grant arrives.
        scan()
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
        // scanner is null if no scan was ever started.
        scanner?.stopScan(scanCallback)
    }

    /** Starts the scan again with an empty list. */
    private fun scan() {
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter == null) {
            Toast.makeText(this, R.string.not_supported, Toast.LENGTH_LONG).show()
            return
        }
        if (!adapter.isEnabled) {
            Toast.makeText(this, R.string.plz_bluetooth, Toast.LENGTH_LONG).show()
            return
        }
        // The checks run in this order: no adapter, Bluetooth off, then permissions. Only the
        // first two show a toast, so with Bluetooth off the user gets the plz_bluetooth message
        // and the list stays as it was.
        if (permissions.any { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) return
        // Stopping the previous scan before clearing keeps a single scan feeding scanCallback.
        scanner?.stopScan(scanCallback)
        devices.clear()
        rows.clear()
        listAdapter.notifyDataSetChanged()
        // Read again on every scan; startScan has no filter, so every advertising device gets
        // listed.
        scanner = adapter.bluetoothLeScanner
        scanner?.startScan(scanCallback)
    }

    private fun connect(device: BluetoothDevice) {
        scanner?.stopScan(scanCallback)
        // ConnectTest shows Status displaying this name after the connection.
        Helper_val.deviceName = device.name ?: ""
        Helper_val.deviceAddress = device.address
        Helper_val.loadingText = "Connection, Please Wait..."
        // The tag is the one onCreate looks up after a restart.
        loadingDialog.show(supportFragmentManager, "loading_dialog")
        // applicationContext lets the service's local broadcasts reach whichever page is open
        // after this one.
        bluetoothService = BluetoothService(applicationContext)
        bluetoothService!!.connect(device.address)
    }
}
