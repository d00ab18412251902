/*
 * Handles the reply to an online customer-orders request for an EposOrderKitchenDisplay, reading
 * and updating its fields directly. On success it stops the pull-to-refresh spinner on the UI
 * thread and merges accepted and completed orders. It keeps either the kitchen-ready ones or the
 * rest, depending on the display's showCompletedOrders flag, and hands them to the online adapter.
 * An empty result shows a message. On error only the spinner is stopped, so the list already shown
 * stays.
 */
package com.garrotra.epos_2021.fragment

import android.view.View
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.garrotra.epos_2021.online.models.OrderDetail
import com.garrotra.epos_2021.online.models.RestaurantOrderResponse
import com.garrotra.epos_2021.utils.LogUtils

class FetchOnlineCustomerOrdersListener(private val display: EposOrderKitchenDisplay) : ParsedRequestListener<RestaurantOrderResponse> {
    override fun onResponse(response: RestaurantOrderResponse?) {
        try {
            display.activity?.runOnUiThread {
                display.swipeRefreshLayout.isRefreshing = false
            }

            LogUtils.e("ORDERS", "RestaurantOrderResponse " + response?.accepted_orders)
            val items = arrayListOf<OrderDetail>()
            // Either list may be absent; a null response leaves items empty, which ends in the "No
            // orders found!" branch.
            if (response?.accepted_orders != null) {
                items.addAll(response.accepted_orders)
            }
            if (response?.completed_orders != null) {
                items.addAll(response.completed_orders)
            }
            // Completed view shows kitchen-ready orders, otherwise the ones still in preparation
            var filteredOrders: ArrayList<OrderDetail>
            if (display.showCompletedOrders) {
                // Example: accepted [A ready, B not ready] plus completed [C ready] gives [A, C]
                // here and [B] in the else branch.
                filteredOrders = ArrayList(items.filter { x -> x.is_kitchen_ready })
            } else {
                filteredOrders = ArrayList(items.filter { x -> !x.is_kitchen_ready })
            }

            display.eposOnlineOrdersAdapter.notifyDataChange(filteredOrders)

            if (filteredOrders.isEmpty()) {
                display.tvErrorMessage.visibility = View.VISIBLE
                display.tvErrorMessage.text = "No orders found!"
            } else {
                display.tvErrorMessage.visibility = View.GONE

                // The local list is hidden and the online list shown only when there are results;
                // on an empty result both keep their current visibility.
                display.rvItems.visibility = View.GONE
                display.rvOnlineItems.visibility = View.VISIBLE
            }
        } catch (ex: Exception) {
            // Any failure while updating the display is only printed, so the spinner may already
            // be stopped while the list is unchanged.
            ex.printStackTrace()
        }
    }

    override fun onError(anError: ANError) {
        try {
            anError.printStackTrace()
            display.activity?.runOnUiThread {
                display.swipeRefreshLayout.isRefreshing = false
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
