// Stand-in for the cloud location API that helper/API.kt posts to (that server can't be reached
// here): an HTTP server on 127.0.0.1 that answers API.kt's requests from the devices, Wi-Fi access
// points and cells listed in stubs/location-data.json. Sign-in is not rebuilt: any user gets a session.
// phoneOnline() gives Robolectric's phone the Internet that the app checks for before a lookup.
package com.example.ins_tracer_cell_client.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.UUID
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

fun phoneOnline(context: Context) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val network = connectivity.activeNetwork
    val capabilities = connectivity.getNetworkCapabilities(network)!!
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
}

class LocationServerStandIn(dataFile: File = File("stubs/location-data.json")) : AutoCloseable {

    private val data = JSONObject(dataFile.readText())
    private val sessions: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The address for Helper_val.apiAddress. */
    val address: String get() = "http://127.0.0.1:${server.address.port}/api"

    init {
        server.createContext("/api") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
        val reply = JSONObject()
        if (request.has("auth")) {
            val sessionId = UUID.randomUUID().toString()
            sessions.add(sessionId)
            reply.put("auth", JSONObject().put("success", true).put("params", JSONObject().put("sessionId", sessionId)))
        } else if (exchange.requestHeaders.getFirst("sessionID") !in sessions) {
            exchange.sendResponseHeaders(403, -1)
            return
        } else {
            for (key in request.keys()) {
                val command = request.getJSONObject(key)
                val params = command.getJSONObject("params")
                reply.put(key, when (command.getString("command")) {
                    "lwm2m.device.find" -> findDevice(params.getString("imei"))
                    "location.network.decode" -> if (params.has("wifi")) wifiPosition(params.getJSONArray("wifi")) else cellPosition(params)
                    else -> JSONObject().put("success", false)
                })
            }
        }
        val body = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun list(name: String): List<JSONObject> = data.getJSONArray(name).let { array ->
        (0 until array.length()).map { array.getJSONObject(it) }
    }

    /**
     * The device's last cell as LwM2M object 4 (connectivity monitoring); no objects for an unknown
     * IMEI, and none of object 4 for a device that has not reported a cell.
     */
    private fun findDevice(imei: String): JSONObject {
        val params = JSONObject()
        list("devices").firstOrNull { it.getString("imei") == imei }?.let { device ->
            params.put("objects", JSONObject())
            if (!device.has("cellId")) return@let
            fun value(key: String) = JSONObject().put("lastKnownValue", device.get(key))
            val resources = JSONObject()
                .put("0", value("radio"))
                .put("2", value("rssi"))
                .put("8", value("cellId").put("lastUpdated", device.getString("lastUpdated")))
                .put("9", value("mnc"))
                .put("10", value("mcc"))
                .put("28000", value("lac"))
            params.put("objects", JSONObject().put("4",
                JSONObject().put("instances", JSONObject().put("0", JSONObject().put("resources", resources)))))
        }
        return JSONObject().put("success", true).put("params", params)
    }

    /** The centre of the known access points, each weighted by its received power. */
    private fun wifiPosition(scan: JSONArray): JSONObject {
        var weights = 0.0
        var lat = 0.0
        var lng = 0.0
        for (i in 0 until scan.length()) {
            val seen = scan.getJSONObject(i)
            val point = list("accessPoints").firstOrNull { it.getString("bssid").equals(seen.getString("bssid"), true) }
                ?: continue
            val weight = 10.0.pow(seen.getDouble("signal") / 10)
            weights += weight
            lat += weight * point.getDouble("lat")
            lng += weight * point.getDouble("lng")
        }
        return if (weights == 0.0) JSONObject().put("success", false) else position(lat / weights, lng / weights)
    }

    private fun cellPosition(params: JSONObject): JSONObject {
        val keys = listOf("mcc", "mnc", "lac", "cellId")
        val cell = list("cells").firstOrNull { cell -> keys.all { params.has(it) && cell.getInt(it) == params.getInt(it) } }
            ?: return JSONObject().put("success", false)
        return position(cell.getDouble("lat"), cell.getDouble("lng"))
    }

    private fun position(lat: Double, lng: Double) =
        JSONObject().put("success", true).put("params", JSONObject().put("lat", lat).put("lng", lng))
}
