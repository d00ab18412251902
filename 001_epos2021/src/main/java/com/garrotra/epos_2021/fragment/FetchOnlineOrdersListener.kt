/*
 * Passes a fetched order list to the display's dbSaverAsync after reversing it in place. On error
 * it stops the refresh spinner on the UI thread and still calls dbSaverAsync, with an empty list;
 * a null response is passed on as null.
 */
package com.garrotra.epos_2021.fragment

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.garrotra.epos_2021.models.Order
import com.garrotra.epos_2021.utils.LogUtils

class FetchOnlineOrdersListener(private val display: EposOrderKitchenDisplay) : ParsedRequestListener<ArrayList<Order>> {
    override fun onResponse(response: ArrayList<Order>?) {
        try {
            LogUtils.e("ORDERS", "API CALL response avyo ${response?.size}")
            // reverse() changes the response list itself, so [1, 2, 3] is handed on as [3, 2, 1].
            response?.reverse()
            display.dbSaverAsync(response)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onError(anError: ANError) {
        try {
            anError.printStackTrace()
            display.activity?.runOnUiThread {
                display.swipeRefreshLayout.isRefreshing = false
            }
            // An empty list rather than nothing, so dbSaverAsync is called after a failed request
            // too.
            display.dbSaverAsync(arrayListOf())
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
