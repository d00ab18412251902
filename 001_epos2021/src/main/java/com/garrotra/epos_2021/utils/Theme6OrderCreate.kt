/*
 * Builds a new collection order on the device: fixed type and status values are filled in, the
 * order is inserted into the local database to get its row id, it is broadcast to the sync service
 * when the mode allows, and then it is announced with a toast. The work runs on an IO coroutine,
 * and only the toast is posted to the UI thread.
 */
package com.garrotra.epos_2021.utils

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garrotra.epos_2021.MyApp
import com.garrotra.epos_2021.comman.CommonFunctions
import com.garrotra.epos_2021.models.Customer
import com.garrotra.epos_2021.models.Order
import com.google.gson.Gson
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Starts a new collection order from the theme6 home without the server. */
class Theme6OrderCreate {

    /**
     * Stores a new order, for the customer when one is given, in the local database; in "auto" order
     * sync mode it is also handed to SocketIoForegroundService to send.
     */
    fun createOrderOffline(myApp: MyApp, activity: FragmentActivity, customer: Customer?) {
        // A new scope that is not tied to the activity's lifecycle, so closing the activity does
        // not cancel it.
        CoroutineScope(Dispatchers.IO).launch {
            val order = Order()
            // Gives the order an identity before any server id exists; uploads are matched back by
            // unique_id in OrderRepository and SocketManager.
            order.unique_id = UUID.randomUUID().toString()
            // Type and status are set as id and name pairs; changing one without the other would
            // make them disagree.
            order.order_type_id = "2"
            order.order_type = "Collection"
            order.order_status_id = "1"
            order.order_status = "Taking Order"
            order.created_at = CommonFunctions.convertMsToDesiredFormat(System.currentTimeMillis(), Constants.PHP_DATE_TIME_FORMAT)
            // A new order starts with updated_at equal to created_at.
            order.updated_at = order.created_at
            // With no registered device or logged-in user, ?. leaves these ids null rather than
            // throwing.
            order.device_id = myApp.myPreferences.registeredDevice?.id
            order.updater_id = myApp.myPreferences.loggedInUser?.id
            // Both ids are kept: _customer_id is the local row id, customer_id the server's.
            if (customer != null) {
                order._customer_id = customer._id
                order.customer_id = customer.id
                order.customer_name = customer.name
            }
            // The insert returns the new row id as a Long; storing it in _id lets the broadcast
            // JSON and the toast carry it.
            order._id = myApp.appDatabase.orderDao().insert(order).toInt()

            // The match ignores case, so "AUTO" also matches; any other mode, including an unset
            // one, leaves the order only in the database.
            if ("auto".equals(myApp.myPreferences.orderSyncMode, ignoreCase = true)) {
                val intent = Intent(Constants.SOCKET_BROADCAST_TOPIC)
                intent.putExtra(Constants.SOCKET_TOPIC, Constants.CREATE_ORDER_TOPIC)
                // The whole order, including its new _id, travels as JSON in the broadcast.
                intent.putExtra(Constants.SOCKET_DATA, Gson().toJson(order))
                intent.putExtra(Constants.IS_FROM_CREATE_ORDER, true)
                LocalBroadcastManager.getInstance(myApp).sendBroadcast(intent)
            }
            // Toasts need the UI thread; e.g. row id 42 shows "Order #42 created".
            activity.runOnUiThread { ToastUtils.makeToast(activity, "Order #" + order._id + " created") }
        }
    }
}
