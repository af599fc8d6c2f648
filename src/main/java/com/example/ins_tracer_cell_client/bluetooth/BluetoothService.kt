/*
 * Opens a GATT link to a tracer by its address; once connected it starts service discovery, then
 * picks the service and characteristic by their UUIDs and turns on notifications by writing the
 * client config descriptor. Each notified value is turned into uppercase hex and sent as a local
 * broadcast, as are connection, discovery and disconnection. The link lives in the file-level
 * bluetoothGatt, service and characteristic, which close() clears together with the state. connect
 * must run first, and service and characteristic are filled only after a successful discovery.
 */
package com.example.ins_tracer_cell_client.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.ins_tracer_cell_client.helper.characteristicUUID
import com.example.ins_tracer_cell_client.helper.serviceUUID
import java.util.Locale
import java.util.UUID

/**
 * The link to the tracer, shared with Helper.writeCMD: set once the GATT is connected and its
 * services are discovered.
 */
var bluetoothGatt: BluetoothGatt? = null
/**
 * Both stay null until onServicesDiscovered succeeds, and close() sets them back to null.
 */
var service: BluetoothGattService? = null
var characteristic: BluetoothGattCharacteristic? = null

/** The descriptor that turns a characteristic's notifications on. */
private val clientConfigUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * Connects to the tracer over GATT and hands its state and notifications to the open page as
 * local broadcasts (ACTION_GATT_..., ACTION_DATA_AVAILABLE with the value as hex in EXTRA_DATA).
 */
@SuppressLint("MissingPermission")
class BluetoothService(private val context: Context) {

    // Holds the last state the callback reported; isConnected reads it and close() resets it.
    private var connectionState = BluetoothProfile.STATE_DISCONNECTED

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Every reported state is stored, connecting and disconnecting included, so
            // isConnected is true only for STATE_CONNECTED.
            connectionState = newState
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
                // The result comes back later in onServicesDiscovered; this is what makes service
                // and characteristic available.
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // close() runs before the broadcast, so any receiver of DISCONNECTED already sees
                // a null bluetoothGatt and isConnected false.
                close()
                broadcast("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // A failed discovery ends here: no field is set and no broadcast is sent.
            if (status != BluetoothGatt.GATT_SUCCESS) return
            service = gatt.getService(serviceUUID)
            characteristic = service?.getCharacteristic(characteristicUUID)
            // If the service or characteristic is absent, notifications stay off but
            // SERVICES_DISCOVERED is still broadcast below.
            characteristic?.let { target ->
                gatt.setCharacteristicNotification(target, true)
                target.getDescriptor(clientConfigUUID)?.let { descriptor ->
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    // ENABLE_NOTIFICATION_VALUE is the two bytes 0x01 0x00, which is why the link
                    // tests see "0100" as the first value written.
                    gatt.writeDescriptor(descriptor)
                }
            }
            // Sent once the descriptor write is requested, not when it completes.
            broadcast("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
        }

        // Android 13 and newer hand over the value directly.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, changed: BluetoothGattCharacteristic, value: ByteArray) {
            notified(value)
        }

        // Android 12 and older call this form only.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, changed: BluetoothGattCharacteristic) {
            notified(changed.value)
        }
    }

    private fun notified(value: ByteArray) {
        // Two uppercase hex digits per byte with no separator; Locale.ROOT keeps the digits ASCII.
        // Example: bytes 0x01, 0x0A, 0xFF give "010AFF".
        val hex = value.joinToString("") { String.format(Locale.ROOT, "%02X", it) }
        broadcast("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", hex)
    }

    fun connect(address: String) {
        val adapter = context.getSystemService(BluetoothManager::class.java).adapter
        // The GATT is stored at once, before the link is up (autoConnect false); the connection
        // state then arrives through gattCallback.
        bluetoothGatt = adapter.getRemoteDevice(address).connectGatt(context, false, gattCallback)
    }

    fun isConnected(): Boolean = connectionState == BluetoothProfile.STATE_CONNECTED

    // Also called by the callback on disconnect; once the fields are null, a further call only
    // resets the state.
    fun close() {
        bluetoothGatt?.close()
        bluetoothGatt = null
        service = null
        characteristic = null
        connectionState = BluetoothProfile.STATE_DISCONNECTED
    }

    // The broadcast stays inside the app; EXTRA_DATA is added only when data is given.
    private fun broadcast(action: String, data: String? = null) {
        val intent = Intent(action)
        if (data != null) intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", data)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
