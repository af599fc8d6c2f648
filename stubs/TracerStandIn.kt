// Stand-in for the tracer (a device is not rebuilt): Robolectric's Bluetooth shadows offer it to the
// app's BLE scan, and its GATT holds the tracer's service and characteristic, records what the app
// writes and notifies the app's link as the tracer would.
package com.example.ins_tracer_cell_client.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.example.ins_tracer_cell_client.bluetooth.bluetoothGatt
import com.example.ins_tracer_cell_client.helper.Helper
import com.example.ins_tracer_cell_client.helper.characteristicUUID
import com.example.ins_tracer_cell_client.helper.serviceUUID
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class TracerStandIn(context: Context, val name: String, val address: String) {

    private val adapter: BluetoothAdapter = context.getSystemService(BluetoothManager::class.java).adapter
    val characteristic = BluetoothGattCharacteristic(characteristicUUID,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_WRITE)

    init {
        characteristic.addDescriptor(BluetoothGattDescriptor(
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(serviceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)

        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        // The tracer answers a connection a moment later, as a real one does.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).allowCharacteristicNotification(characteristic)
            Handler(Looper.getMainLooper()).post { shadowOf(gatt).notifyConnection(address) }
        }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -60, 0L))
    }

    private val gatt: BluetoothGatt get() = bluetoothGatt!!

    /** The last frame the app wrote, in hex. */
    val lastWritten: String?
        get() = shadowOf(gatt).latestWrittenBytes?.joinToString("") { "%02X".format(it) }

    /** Sends a reply frame (hex) as the tracer's notification, and lets the app handle it. */
    fun notify(hex: String) {
        val value = Helper.hexStringToByteArray(hex)
        characteristic.value = value
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, value)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The tracer goes out of reach. */
    fun drop() {
        shadowOf(gatt).notifyDisconnection(address)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
