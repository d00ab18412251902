/*
 * Shows a connection error dialog built from a server error object, but only when the object has
 * both "header" and "message". Any dialog already showing is dismissed first.
 */
package com.garrotra.epos_2021.services

import com.garrotra.epos_2021.MyApp
import org.json.JSONObject

class InitializeSocketErrorCoroutine(private val errorObj: JSONObject, private val service: SocketIoForegroundService, private val myApp: MyApp) {

    fun run() {
        if (errorObj.has("message") && errorObj.has("header")) {
            if (service.dialogConnectionError != null) {
                service.dialogConnectionError!!.dismiss()
            }
            service.showCustomDialog(errorObj.getString("header") + " \n\n " + errorObj.getString("message"), myApp, false, true)

        }
    }
}
