/*
 * Handles the parsed order list from a network fetch by storing it through the app's order sync
 * manager. Once that completion callback fires, it starts the service's upload of local orders.
 */
package com.garrotra.epos_2021.services

import android.util.Log
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.google.gson.Gson
import com.garrotra.epos_2021.MyApp
import com.garrotra.epos_2021.models.Order

class FetchNotUpdatedOrderListener(private val myApp: MyApp, private val service: SocketIoForegroundService) : ParsedRequestListener<java.util.ArrayList<Order>> {
    override fun onResponse(response: java.util.ArrayList<Order>) {
        Log.e("SocketService", "fetchNotUpdatedOrder ${Gson().toJson(response)}")

        myApp.orderSyncInDatabaseManager.storeOrderInDatabase(response, myApp, false) {
            service.uploadLocalOrder(myApp)
        }
    }

    override fun onError(anError: ANError) {
        anError.printStackTrace()
        Log.e("SocketService", "anError ${anError.message}")
        // Failure still starts the upload, so local orders are pushed whether or not the fetch
        // succeeded.
        service.uploadLocalOrder(myApp)
    }
}
