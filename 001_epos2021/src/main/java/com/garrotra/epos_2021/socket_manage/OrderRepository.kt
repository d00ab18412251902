package com.garrotra.epos_2021.socket_manage

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.garrotra.epos_2021.MyApp
import com.garrotra.epos_2021.models.ClientPayloadMeta
import com.garrotra.epos_2021.models.Order
import com.garrotra.epos_2021.network.ApiEndPoints
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The local orders the server does not have yet, and their upload. */
class OrderRepository(private val myApp: MyApp) {
    private val scope = CoroutineScope(Dispatchers.IO)

    val unSyncedOrders: List<Order>?
        get() = myApp.appDatabase.orderDao().getUnSyncedOrders()

    /**
     * Posts the order to the backend. The callback gets the server's copy (null when the post fails) on a
     * background thread; after it the order counts as uploaded.
     */
    fun pushOrderInServer(meta: ClientPayloadMeta, callback: (Any?) -> Unit) {
        val form = mapOf(
            "business_id" to myApp.myPreferences.businessId,
            "is_schedule_order" to meta.is_schedule_order,
            "order" to Gson().toJson(meta.order)
        )
        AndroidNetworking.post(ApiEndPoints.upload_order).addBodyParameter(form).build()
            .getAsObject(Order::class.java, object : ParsedRequestListener<Order> {
                override fun onResponse(response: Order) {
                    scope.launch {
                        callback(response)
                        myApp.appDatabase.orderDao().updateIsUploadedOnServer(response.unique_id)
                        myApp.socketManager.removeNotUploadedOrder(response.unique_id)
                    }
                }

                override fun onError(anError: ANError) {
                    anError.printStackTrace()
                    scope.launch { callback(null) }
                }
            })
    }
}
