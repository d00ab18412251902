/*
 * Handles the reply to a single-order request for an EposOrderKitchenDisplay. A returned order is
 * wrapped in a one-element list for dbSaverAsync. On error the refresh spinner is stopped on the
 * UI thread, and dbSaverAsync receives an empty list.
 */
package com.garrotra.epos_2021.fragment

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.garrotra.epos_2021.models.Order

class FetchOrdersByIdListener(private val display: EposOrderKitchenDisplay) : ParsedRequestListener<Order> {
    override fun onResponse(response: Order) {
        try {
            display.dbSaverAsync(arrayListOf(response))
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
            display.dbSaverAsync(arrayListOf())
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
