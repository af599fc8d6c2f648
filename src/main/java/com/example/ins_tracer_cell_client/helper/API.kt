/*
 * Fetches a device's position from one JSON-over-HTTP endpoint, either from nearby Wi-Fi networks
 * or from the cell data the server last stored for the device. Every request is a POST to
 * Helper_val.apiAddress that sends one JSON command and reads back a reply keyed by the same name.
 * api_getSessionId has to run first, because the other requests send the session it stores in
 * Helper_val.sessionID. For the cell path, api_getInputData fills the companion fields and sets
 * noReponse. api_getCoordLteM then sends those fields, and api_call_lteM runs the three calls in
 * that order.
 */
package com.example.ins_tracer_cell_client.helper

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Has no instance members, so callers use only the companion, and every caller shares its state.
 */
class API {

    companion object {
        /**
         * Set to true by api_getInputData when the command fails or any level of the resource path
         * is missing. Only api_call_lteM resets it to false, before it starts a new lookup.
         */
        var noReponse : Boolean = false

        /**
         * Filled by api_getInputData from the device's last known resource values and read by
         * api_getCoordLteM. rtc holds a timestamp string, and the others stay null when their
         * resource is absent.
         */
        var radio: String? = ""
        var rssi: Int? = 0
        var mnc: Int? = 0
        var mcc: Int? = 0
        var cellId: Int? = 0
        var lac: Int? = 0
        var rtc: String? = ""

        /**
         * Logs in and stores the returned session id. The raw reply text is returned and is only
         * used for its side effect.
         */
        suspend fun api_getSessionId(): String = withContext(Dispatchers.IO) {
            val url = URL(Helper_val.apiAddress)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")

            val postData = JSONObject()
            postData.put("auth", JSONObject())
            postData.getJSONObject("auth").put("command", "api.authenticate")
            postData.getJSONObject("auth").put("params", JSONObject())
            postData.getJSONObject("auth").getJSONObject("params").put("username", "support@company.example")
            postData.getJSONObject("auth").getJSONObject("params").put("password", "<PASSWORD>")

            try {
                conn.outputStream.use { outputStream ->
                    outputStream.write(postData.toString().toByteArray(Charsets.UTF_8))
                }

                // Reading responseCode sends the request. A non-200 status returns an error text
                // and leaves Helper_val.sessionID as it was.
                val responseCode = conn.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return@withContext "Error: $responseCode"
                }

                val response = conn.inputStream.bufferedReader(Charsets.UTF_8).use {
                    it.readText()
                }

                val jObject = JSONObject(response)
                val auth = jObject.getJSONObject("auth")
                val params = auth.getJSONObject("params")
                // getJSONObject and getString throw JSONException when a key is missing. The
                // exception leaves the method, and the finally block still disconnects.
                Helper_val.sessionID = params.getString("sessionId")

                return@withContext response.toString()
            } finally {
                conn.disconnect()
            }
        }

        /**
         * Asks the server to resolve a position from the Wi-Fi scan in Helper_val.wifi_list and
         * returns it as "lat/lng".
         */
        suspend fun api_getCoordWifi(): String = withContext(Dispatchers.IO) {
            val url = URL(Helper_val.apiAddress)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("sessionID", Helper_val.sessionID)

            val postData = JSONObject()
            postData.put("cmd", JSONObject())
            postData.getJSONObject("cmd").put("command", "location.network.decode")
            postData.getJSONObject("cmd").put("params", JSONObject())
            postData.getJSONObject("cmd").getJSONObject("params").put("wifi", JSONArray())

            // Each scanned network becomes one {bssid, signal} entry, so an empty list sends an
            // empty "wifi" array.
            for (wifiNetwork in Helper_val.wifi_list) {
                val json = JSONObject()
                json.put("bssid", wifiNetwork.mac)
                json.put("signal", wifiNetwork.rssi)
                postData.getJSONObject("cmd").getJSONObject("params").getJSONArray("wifi").put(json)
            }

            postData.getJSONObject("cmd").getJSONObject("params").put("imei", Helper_val.imei)
            postData.getJSONObject("cmd").getJSONObject("params").put("decodeAddress", true)

            try {
                conn.outputStream.use { outputStream ->
                    outputStream.write(postData.toString().toByteArray(Charsets.UTF_8))
                }

                val responseCode = conn.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return@withContext "Error: $responseCode"
                }

                val response = conn.inputStream.bufferedReader(Charsets.UTF_8).use {
                    it.readText()
                }

                val obj = JSONObject(response)
                val success: Boolean = obj.getJSONObject("cmd").getBoolean("success")
                // For example, a reply with lat 48.1 and lng 11.5 returns "48.1/11.5". An
                // unsuccessful command returns an empty string instead.
                if (success) {
                    val lat: Double = obj.getJSONObject("cmd").getJSONObject("params").getDouble("lat")
                    val lng: Double = obj.getJSONObject("cmd").getJSONObject("params").getDouble("lng")

                    return@withContext "$lat/$lng"
                }

                return@withContext ""
            } finally {
                conn.disconnect()
            }
        }

        /**
         * Always fetches a fresh session before the lookup. The session result is not checked, so
         * a failed login goes on with whatever sessionID was stored before.
         */
        suspend fun api_call_wifi(): String {
            api_getSessionId()
            return api_getCoordWifi()
        }

        /**
         * Reads the device record for Helper_val.imei and copies selected resource values into the
         * companion fields for api_getCoordLteM.
         */
        suspend fun api_getInputData(): String = withContext(Dispatchers.IO) {
            val url = URL(Helper_val.apiAddress)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("sessionID", Helper_val.sessionID)

            val postData = JSONObject()
            postData.put("1", JSONObject())
            postData.getJSONObject("1").put("command", "lwm2m.device.find")
            postData.getJSONObject("1").put("params", JSONObject())
            postData.getJSONObject("1").getJSONObject("params").put("imei", Helper_val.imei)

            try {
                conn.outputStream.use { outputStream ->
                    outputStream.write(postData.toString().toByteArray(Charsets.UTF_8))
                }

                val responseCode = conn.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return@withContext "Error: $responseCode"
                }

                val response = conn.inputStream.bufferedReader(Charsets.UTF_8).use {
                    it.readText()
                }

                val jObject = JSONObject(response)
                val success: Boolean = jObject.getJSONObject("1").getBoolean("success")
                if (success) {

                    // Writes the whole command reply to the log under tag "test" at warning level.
                    Log.w("test", "" + jObject.getJSONObject("1").toString())

                    // Walk down to the resources of object "4", instance "0"; any missing level marks the answer as incomplete
                    var datas: JSONObject? = if (jObject.getJSONObject("1").getJSONObject("params").has("objects")) {
                        jObject.getJSONObject("1").getJSONObject("params").getJSONObject("objects").optJSONObject("4")
                    } else {
                        null
                    }
                    // optJSONObject returns null for a missing key. Once datas is null, every
                    // later step sets noReponse instead of failing.
                    if (datas != null && datas.has("instances")) {
                        datas = datas.getJSONObject("instances").optJSONObject("0")
                    } else {
                        noReponse = true
                    }
                    if (datas != null && datas.has("resources")) {
                        datas = datas.getJSONObject("resources")
                    } else {
                        noReponse = true
                    }

                    // Each resource is looked up by its numeric key. If datas is present but a key
                    // is missing, the safe calls store null in that field instead of keeping the
                    // old value.
                    if (datas != null) {
                        radio = datas.optJSONObject("0")?.getString("lastKnownValue")
                    } else {
                        noReponse = true
                    }
                    if (datas != null) {
                        // toInt throws NumberFormatException if lastKnownValue is not an integer
                        // string. getString throws if a resource lacks that key.
                        rssi = datas.optJSONObject("2")?.getString("lastKnownValue")?.toInt()
                    } else {
                        noReponse = true
                    }
                    if (datas != null) {
                        mnc = datas.optJSONObject("9")?.getString("lastKnownValue")?.toInt()
                    } else {
                        noReponse = true
                    }
                    if (datas != null) {
                        mcc = datas.optJSONObject("10")?.getString("lastKnownValue")?.toInt()
                    } else {
                        noReponse = true
                    }
                    if (datas != null) {
                        cellId = datas.optJSONObject("8")?.getString("lastKnownValue")?.toInt()
                    } else {
                        noReponse = true
                    }
                    if (datas != null) {
                        // Reads the same resource "8" as cellId but takes its lastUpdated time,
                        // which api_getCoordLteM later formats.
                        rtc = datas.optJSONObject("8")?.getString("lastUpdated")
                    } else {
                        noReponse = true
                    }
                    if (datas != null) {
                        lac = datas.optJSONObject("28000")?.getString("lastKnownValue")?.toInt()
                    } else {
                        noReponse = true
                    }

                } else {
                    // If the command reports no success, the companion fields keep their previous
                    // values.
                    noReponse = true
                }

                // The raw reply is returned even when noReponse was set. Callers must check the
                // flag, not this text.
                return@withContext response.toString()

            } finally {
                conn.disconnect()
            }
        }

        /**
         * Sends the cell values gathered by api_getInputData and returns the formatted update time
         * and "lat/lng" on two lines.
         */
        suspend fun api_getCoordLteM(): String = withContext(Dispatchers.IO) {
            val url = URL(Helper_val.apiAddress)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("sessionID", Helper_val.sessionID)

            val postData = JSONObject()
            postData.put("cmd", JSONObject())
            postData.getJSONObject("cmd").put("command", "location.network.decode")
            postData.getJSONObject("cmd").put("params", JSONObject())
            // Kotlin passes these nullable Ints as objects. On Android, putting a null value
            // removes the key, so fields that are null are left out of the request.
            postData.getJSONObject("cmd").getJSONObject("params").put("mnc", mnc)
            postData.getJSONObject("cmd").getJSONObject("params").put("mcc", mcc)
            postData.getJSONObject("cmd").getJSONObject("params").put("imei", Helper_val.imei)
            postData.getJSONObject("cmd").getJSONObject("params").put("cellId", cellId)
            postData.getJSONObject("cmd").getJSONObject("params").put("lac", lac)
            postData.getJSONObject("cmd").getJSONObject("params").put("rssi", rssi)
            postData.getJSONObject("cmd").getJSONObject("params").put("radio", radio)

            try {
                conn.outputStream.use { outputStream ->
                    outputStream.write(postData.toString().toByteArray(Charsets.UTF_8))
                }

                val responseCode = conn.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return@withContext "Error: $responseCode"
                }

                val response = conn.inputStream.bufferedReader(Charsets.UTF_8).use {
                    it.readText()
                }

                val obj = JSONObject(response)
                val success: Boolean = obj.getJSONObject("cmd").getBoolean("success")
                // formatDate(rtc) runs only on success. A null or non-ISO rtc makes the parse
                // throw, so no coordinates are returned.
                if (success) {

                    /** Hier Datum formatieren */
                    val lat: Double = obj.getJSONObject("cmd").getJSONObject("params").getDouble("lat")
                    val lng: Double = obj.getJSONObject("cmd").getJSONObject("params").getDouble("lng")

                    // rtc keeps its ISO form, so lookups that overlap each format it again.
                    return@withContext formatDate(rtc) + "\n$lat/$lng"
                }

                return@withContext ""

            } finally {
                conn.disconnect()
            }

        }

        /**
         * The order matters. The flag is reset first, the session is fetched next, and
         * api_getInputData must then fill the fields before api_getCoordLteM reads them. If the
         * device data was incomplete, an empty string is returned without a coordinate request.
         */
        suspend fun api_call_lteM(): String {
            noReponse = false
            api_getSessionId()
            api_getInputData()

            return if(noReponse) {
                ""
            } else {
                api_getCoordLteM()
            }
        }

        /**
         * Parses an ISO date-time, takes its clock time as UTC and shows it in the device's zone.
         * Any offset in the text is dropped before the UTC step. For example, a time of 14:05:00
         * is shown as 16:05:00 on a device two hours ahead of UTC.
         */
        fun formatDate(input: String?): String {
            // Definiere das Eingabeformat und Ausgabeformat
            val formatterInput = DateTimeFormatter.ISO_DATE_TIME
            // The pattern gives day/month/year, then a 24-hour time with seconds.
            val formatterOutput = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")

            // Konvertiere den Eingabe-String in ein LocalDateTime-Objekt
            val dateTime = LocalDateTime.parse(input, formatterInput)

            // Deklariere die Zeit als UTC+0
            val utcDateTime = dateTime.atZone(ZoneOffset.UTC)

            // Konvertiere die Zeit in die Zeitzone des Geräts
            val localDateTime = utcDateTime.withZoneSameInstant(ZoneId.systemDefault())

            // Formatieren das Ausgabeformat
            return localDateTime.format(formatterOutput)
        }

    }
}
