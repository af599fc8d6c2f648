/*
 * Sends hex commands to the connected BLE device, parses hex text, checks network access and
 * limits text input to hex digits. writeCMD looks up the service and characteristic by the two
 * UUIDs below and stores them in the shared bluetooth-package variables. It then converts its text
 * with hexStringToByteArray and writes it through the shared bluetoothGatt, so a GATT connection
 * must exist first. HexadecimalInputFilter keeps field text to the digits that function parses.
 */
package com.example.ins_tracer_cell_client.helper

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.text.InputFilter
import android.text.Spanned
import android.util.Log
import androidx.core.app.ActivityCompat
import com.example.ins_tracer_cell_client.bluetooth.bluetoothGatt
import com.example.ins_tracer_cell_client.bluetooth.characteristic
import com.example.ins_tracer_cell_client.bluetooth.service
import java.util.UUID

/**
 * Service and characteristic UUIDs that writeCMD looks up on every call.
 */
internal val serviceUUID = UUID.fromString("4880c12c-fdcb-4077-8920-a450d7f9b907")

internal val characteristicUUID = UUID.fromString("fec26ec4-6d71-4442-9f81-55bc21d658d6")

class Helper {
    companion object{

        /**
         * Sends a hex command string to the device, looking up the service and characteristic
         * again on each call. If either is missing, the !! throws a NullPointerException that is
         * caught and printed, so nothing is written; so is the SecurityException of a write
         * without the Bluetooth connect permission.
         */
        fun writeCMD(value: String, context: Context){
            try {
                service = bluetoothGatt?.getService(serviceUUID)
                characteristic = service!!.getCharacteristic(characteristicUUID)
                // An odd-length string makes require throw IllegalArgumentException, which neither
                // catch handles, so it reaches the caller.
                val byteArray = hexStringToByteArray(value)

                characteristic!!.value = byteArray
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Log.e("PERMISSION", "PERMISSION NOT GRANTED")
                }
                bluetoothGatt?.writeCharacteristic(characteristic)
            }catch (e: NullPointerException){
                println(e)
            }catch (e: SecurityException){
                println(e)
            }
        }

        fun hexStringToByteArray(hexString: String): ByteArray {
            require(hexString.length % 2 == 0) { "Hex string must have an even length" }

            // Each byte joins a high and low nibble: "0Aff" gives 2 bytes, 0x0A = 10 and 0xff =
            // 255, which toByte stores as -1.
            return ByteArray(hexString.length / 2) { i ->
                ((Character.digit(hexString[i * 2], 16) shl 4) +
                        Character.digit(hexString[i * 2 + 1], 16)).toByte()
            }
        }
        fun isInternetAvailable(context: Context): Boolean {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val network = connectivityManager.activeNetwork ?: return false
            // No active network, or no capabilities for it, counts as offline.
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

            // Reports the declared internet capability only; it does not check that the network
            // has been validated.
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

        /**
         * Keeps only hex digits from each insertion, and no more than the field has room for
         * within maxLength.
         */
        class HexadecimalInputFilter(private val maxLength: Int = 8) : InputFilter {

            override fun filter(
                source: CharSequence?,
                start: Int,
                end: Int,
                dest: Spanned?,
                dstart: Int,
                dend: Int
            ): CharSequence? {
                // Returning null keeps the source as typed, so deletions pass unchanged.
                if (source.isNullOrEmpty()) {
                    return null
                }

                // Length after the edit; for "1234" with "AB" typed at the end it is 4 + 2 - 0 =
                // 6.
                val newLength = (dest?.length ?: 0) + (end - start) - (dend - dstart)
                val stringBuilder = StringBuilder()

                for (i in start until end.coerceAtMost(maxLength)) {
                    // Subtracting the insertion leaves the kept text. With maxLength 8 and 7 kept
                    // characters, typing "AB" keeps "A" and drops "B" at 8.
                    if (isHexadecimalChar(source[i]) && newLength - (end - start) + stringBuilder.length < maxLength) {
                        stringBuilder.append(source[i])
                    }
                }
                // An empty string rejects the whole insertion.
                return if (stringBuilder.isNotEmpty()) {
                    stringBuilder.toString()
                } else {
                    ""
                }
            }

            private fun isHexadecimalChar(c: Char): Boolean {
                return (c in '0'..'9') || (c in 'A'..'F') || (c in 'a'..'f')
            }
        }
    }
}
