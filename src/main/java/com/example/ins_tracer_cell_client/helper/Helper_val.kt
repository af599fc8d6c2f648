/*
 * Keeps app-wide state in a companion object: fixed option labels for the location, transmission,
 * motion and other setup choices, and mutable device, session and Wi-Fi values shared across
 * screens with no synchronization.
 */
package com.example.ins_tracer_cell_client.helper

class Helper_val {
    companion object{
        val location_setup_motion_mode = listOf("5min", "15min", "60min", "120min")
        val location_setup_stop_mode = listOf("1h", "2h", "12h", "24h", "48h")
        val transmission_setup_motion_mode = listOf("15min", "60min", "120min", "720min")
        val transmission_setup_stop_mode = listOf("12h", "24h", "48h", "72h")
        val motion_setup = listOf("1min", "5min", "10min", "15min")
        val other_setup = listOf("50\u00b0", "60\u00b0", "70\u00b0", "80\u00b0")
        var anti_reco = false

        var deviceName: String = ""
        var deviceAddress: String = ""

        /**
         * showLoading reads this when it builds its dialog, so set it before showing one.
         */
        var loadingText: String = "Connection, Please Wait..."
        var status_disconnect: Int = 0
        var imei: String = ""
        var sessionID: String = ""

        /**
         * The cloud location API's address, which helper/API.kt posts to.
         */
        var apiAddress: String = "https://api-de.devicewise.com/api"

        var wifi_list: MutableList<Wifi> = mutableListOf<Wifi>()
        /**
         * Pairs a signal strength with a MAC address for wifi_list.
         */
        class Wifi(var rssi: Int, var mac: String){

        }
    }

}
