/*
 * Merges a batch of synced orders into the local database through the AppDatabase DAOs. The whole
 * batch runs inside the app's thread lock. Each order that differs from its stored copy is written
 * down the chain customer, order, table, splits, payments, then items with their addons and
 * ingredients, and its totals are recomputed from the stored rows. After the loop it records the
 * failed-order count on the manager, calls the completion callback, sends local broadcasts,
 * cancels the manager's scope and may send the last stored order to remote printing. The lock is
 * released in every case.
 */
package com.garrotra.epos_2021.socket_manage

import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson
import com.garrotra.epos_2021.MyApp
import com.garrotra.epos_2021.comman.Validators
import com.garrotra.epos_2021.daos.AppDatabase
import com.garrotra.epos_2021.models.Order
import com.garrotra.epos_2021.models.OrderItem
import com.garrotra.epos_2021.utils.Constants
import com.garrotra.epos_2021.utils.LogUtils

import java.util.Locale

import kotlinx.coroutines.cancel

/**
 * Holds one batch of orders. isFromUnSyncOrder marks each order as uploaded before it is stored.
 * The manager receives failedOrderCount and supplies position and scope for the end-of-batch
 * steps.
 */
internal class StoreLocalDatabaseProcess(
    private val myApp: MyApp,
    private val newOrders: ArrayList<Order>,
    private val isFromUnSyncOrder: Boolean,
    private val manager: OrderSyncInDatabaseManager,
    private val onStoreComplete: () -> Unit
) {

    /**
     * Runs synchronously on the calling thread. If any step throws, the rows already written stay
     * in the database. The failed count, the callback, the broadcasts and the print step after the
     * loop are then all skipped.
     */
    fun process() {
        // Taken before any database work and paired with releaseThread in the finally block, so
        // the lock is freed even when an exception escapes the loop.
        myApp.lockThread()
        // Set when any stored order carries a table, so that one table-update broadcast is sent
        // after the whole batch instead of one per order.
        var tableUpdated = false
        try {
            val appDatabase: AppDatabase = myApp.appDatabase
            // Last order that was actually stored, used for remote printing
            var order: Order? = null
            var i = 0
            val totalOrders = newOrders.size
            while (i < totalOrders) {
                val parameterOrder = newOrders[i]
                Log.e("ordertable", "tableis " + Gson().toJson(parameterOrder.table))
                if (isFromUnSyncOrder) parameterOrder.is_uploaded_on_server = true
                // Stored copy matched by unique_id; null means the order is new to this device and
                // will be inserted.
                val dbOrder = appDatabase.orderDao().viewByUniqueId(parameterOrder.unique_id)
                // Skip orders that are unchanged compared to the stored copy
                if (dbOrder?.updated_at != null && dbOrder.updated_at!!.lowercase(Locale.ROOT) ==
                        parameterOrder.updated_at!!.lowercase(Locale.ROOT)
                    && dbOrder.total == parameterOrder.total && dbOrder.total_paid == parameterOrder.total_paid
                ) {
                    LogUtils.e("Continuing...")
                    // The while loop advances only through i, so it must be incremented before
                    // continue, otherwise the same order would be checked forever.
                    i++
                    continue
                }
                // The customer is looked up by the incoming customer_id first, then by the stored
                // order's local customer id. If one is found, the incoming customer data, when
                // sent, overwrites it and keeps the local _id. If neither is found and none is
                // sent, customerId stays 0.
                var customer = appDatabase.customerDao().view(parameterOrder.customer_id)
                if (customer == null && dbOrder != null) {
                    customer = appDatabase.customerDao().view(dbOrder._customer_id)
                }
                var customerId = 0
                if (customer == null) {
                    if (parameterOrder.customer != null) {
                        customer = parameterOrder.customer
                        customerId = appDatabase.customerDao().insert(parameterOrder.customer!!).toInt()
                    }
                } else {
                    customerId = customer._id
                    customer = parameterOrder.customer ?: customer
                    if (customer != null) customer._id = customerId
                    appDatabase.customerDao().update(customer)
                    customerId = customer!!._id
                }
                parameterOrder._customer_id = customerId
                // Keeps the nested customer object pointing at the same local row id that was
                // written to _customer_id.
                if (parameterOrder.customer != null) parameterOrder.customer!!._id = customerId
                parameterOrder.customer_name = if (customer == null) null else customer.name
                var orderId = 0
                Log.e("dbOrderdbOrder", "ksksks $dbOrder")
                // table_number is copied from the nested table so it is stored on the order row
                // itself.
                if (parameterOrder.table != null) parameterOrder.table_number = parameterOrder.table!!.number
                Log.e(
                    "dbOrderdbOrder",
                    "ksksks_order_id11 " + parameterOrder.total + " table " + parameterOrder.table_number
                )
                // A stored order with status "5" keeps its row unless the incoming status is "10".
                // For example, stored "5" with incoming "3" only gets its uploaded flag set, while
                // stored "5" with incoming "10" is overwritten. The same flag also skips the final
                // update after totals.
                val keepStoredRow = dbOrder != null && dbOrder.order_status_id.equals("5") && !parameterOrder.order_status_id.equals("10")
                if (dbOrder == null) {
                    // The inserted row id becomes the local _id that every child row below is
                    // linked to through _order_id.
                    orderId = appDatabase.orderDao().insert(parameterOrder).toInt()
                    Log.e("dbOrderdbOrder", "ksksks_order_id $orderId")
                    parameterOrder._id = orderId
                } else {
                    parameterOrder._id = dbOrder._id
                    orderId = dbOrder._id
                    Log.e("orderorder", "order " + Gson().toJson(parameterOrder))
                    if (keepStoredRow) {
                        appDatabase.orderDao().updateIsUploadedOnServer(dbOrder.unique_id)
                    } else {
                        appDatabase.orderDao().update(parameterOrder)
                    }
                }
                // Done once the order row is stored, by its unique_id.
                myApp.socketManager.removeNotUploadedOrder(parameterOrder.unique_id)
                if (parameterOrder.table != null) {
                    // Records this order as the table's last order before the table row is
                    // written.
                    parameterOrder.table!!._last_order_id = orderId
                    appDatabase.tableDao().insert(parameterOrder.table!!)
                    tableUpdated = true
                }
                // Splits are stored before payments and items because both of those look up a
                // split by order_split_id to fill _order_split_id.
                val splitUniqueIds = ArrayList<String>()
                if (parameterOrder.order_splits != null) {
                    for (orderSplit in parameterOrder.order_splits!!) {
                        splitUniqueIds.add(orderSplit.unique_id)
                        orderSplit._order_id = orderId
                        val orderSplit1 = appDatabase.orderSplitDao().viewByUniqueId(
                            orderSplit.unique_id
                        )
                        if (orderSplit1 == null) {
                            orderSplit._id = appDatabase.orderSplitDao().insert(orderSplit).toInt()
                        } else {
                            orderSplit._id = orderSplit1._id
                            appDatabase.orderSplitDao().update(orderSplit)
                        }
                    }
                }
                // Runs for every stored order; when the order carries no splits the id list passed
                // is empty.
                appDatabase.orderSplitDao().deleteOtherUniquesButNotThis(orderId, splitUniqueIds)
                val paymentIds = ArrayList<String>()
                if (parameterOrder.order_payments != null) {
                    for (orderPayment in parameterOrder.order_payments!!) {
                        paymentIds.add(orderPayment.id)
                        orderPayment._order_id = orderId
                        // Existing payments are matched by txn_id, not by id.
                        val payment = appDatabase.orderPaymentDao()
                            .viewByTransactionId(orderPayment.txn_id)
                        if (payment == null) {
                            orderPayment._id = appDatabase.orderPaymentDao().insert(orderPayment).toInt()
                        } else orderPayment._id = payment._id
                        if (!Validators.isNullOrEmpty(orderPayment.order_split_id)) {
                            val orderSplit = appDatabase.orderSplitDao().view(orderPayment.order_split_id!!)
                            if (orderSplit != null) orderPayment._order_split_id = orderSplit._id
                        }
                        appDatabase.orderPaymentDao().update(orderPayment)
                    }
                }

                if (parameterOrder.order_items != null) {
                    for (orderItem in parameterOrder.order_items!!) {
                        orderItem._order_id = orderId
                        // Items are matched by item_unique_id, and the local _id of a match is
                        // reused.
                        val orderItem1 = myApp.appDatabase.orderItemDao()
                            .viewByUniqueId(orderItem.item_unique_id)
                        if (!Validators.isNullOrEmpty(orderItem.order_split_id)) {
                            val orderSplit = appDatabase.orderSplitDao().view(orderItem.order_split_id!!)
                            if (orderSplit != null) orderItem._order_split_id = orderSplit._id
                        }
                        var orderItemId = 0
                        if (orderItem1 == null) {
                            // Insert failures are caught and ignored, so orderItemId keeps 0 and
                            // processing moves on to the addons and ingredients.
                            try {
                                orderItemId = appDatabase.orderItemDao().insert(orderItem).toInt()
                                try {
                                    orderItem._id = orderItemId
                                } catch (e: Exception) {
                                }
                            } catch (e: Exception) {
                            }
                        } else {
                            // An item already marked deleted locally stays deleted, and one already
                            // sent to the kitchen stays sent, whatever the incoming data says.
                            if (orderItem1.is_delete) {
                                orderItem.is_delete = true
                            }
                            if (orderItem1.sent_to_kitchen) orderItem.sent_to_kitchen = true
                            orderItem._id = orderItem1._id
                            orderItemId = orderItem._id
                            appDatabase.orderItemDao().update(orderItem)
                        }
                        // addons_total is the per-unit sum of quantity times price over the
                        // addons. For example, addons 2 x 0.50 and 1 x 1.00 give 2.00.
                        val addonIds = ArrayList<String?>()
                        var addons_total = 0f
                        if (orderItem.order_item_addons != null) {
                            // Runs only when the item carries an addon list, before its addons are
                            // upserted.
                            appDatabase.orderItemAddonDao().deleteIdWithNullValue(orderItemId)
                            for (orderItemAddon in orderItem.order_item_addons!!) {
                                addonIds.add(orderItemAddon.id)
                                orderItemAddon._order_item_id = orderItemId
                                orderItemAddon.total = orderItemAddon.quantity * orderItemAddon.price
                                addons_total += orderItemAddon.total
                                val orderItemAddon1 = appDatabase.orderItemAddonDao()
                                    .view(
                                        orderItemAddon.id
                                    )
                                if (orderItemAddon1 == null) {
                                    orderItemAddon._id = appDatabase.orderItemAddonDao().insert(
                                        orderItemAddon
                                    ).toInt()
                                } else {
                                    orderItemAddon._id = orderItemAddon1._id
                                    appDatabase.orderItemAddonDao().update(orderItemAddon)
                                }
                            }
                        }
                        // Runs even when the item has no addon list, then with an empty id list.
                        appDatabase.orderItemAddonDao().deleteOtherIdsButNotThis(
                            orderItemId,
                            addonIds
                        )
                        var ingredientsTotal = 0f
                        if (orderItem.order_item_ingredients != null) {
                            // Clears every ingredient row of this item before the incoming
                            // ingredients are inserted or updated.
                            appDatabase.orderItemIngredientDao().deleteAll(orderItemId)
                            for (orderItemIngredient in orderItem.order_item_ingredients!!) {
                                orderItemIngredient._order_item_id = orderItemId
                                orderItemIngredient.total =
                                    orderItemIngredient.quantity * orderItemIngredient.price
                                ingredientsTotal += orderItemIngredient.total
                                val orderItemIngredient1 = appDatabase.orderItemIngredientDao()
                                    .view(
                                        orderItemIngredient.id
                                    )
                                if (orderItemIngredient1 == null) {
                                    orderItemIngredient._id =
                                        appDatabase.orderItemIngredientDao().insert(
                                            orderItemIngredient
                                        ).toInt()
                                } else {
                                    orderItemIngredient._id = orderItemIngredient1._id
                                    appDatabase.orderItemIngredientDao().update(
                                        orderItemIngredient
                                    )
                                }
                            }
                        }
                        // Per-unit extras are scaled by the item quantity. For example,
                        // ingredients worth 1.00 and addons worth 2.00 on an item of quantity 3
                        // store 3.00 and 6.00.
                        val orderItemIngreTotal = orderItem.quantity * ingredientsTotal
                        val orderItemAddonTotal = orderItem.quantity * addons_total
                        myApp.appDatabase.orderItemDao().updateOrderItemTotal(
                            orderItemId,
                            orderItemAddonTotal,
                            orderItemIngreTotal
                        )
                    }
                }
                // Read back from the database after every item and its extras are stored, so it
                // reflects the totals just written; moving it before the item loop would use stale
                // values.
                parameterOrder.sub_total = myApp.appDatabase.orderDao().getItemSubTotal(
                    parameterOrder._id
                )
                // For example, sub_total 20.00, gratuity 2.00, service charge 1.50, delivery 3.00
                // and discount 5.00 give 21.50 before roundTo.
                val total =
                    parameterOrder.sub_total + parameterOrder.gratuity + parameterOrder.service_charge + parameterOrder.delivery_charge - parameterOrder.discount
                parameterOrder.total = myApp.roundTo(total)
                // A stored status "5" row kept above is not overwritten here either.
                if (!keepStoredRow) appDatabase.orderDao().update(parameterOrder)
                // Only orders that were actually stored replace this, so skipped orders never
                // reach the print step.
                order = parameterOrder
                i++
            }
            Log.e(
                "localOrdersWithOnlineID",
                "localOrdersWithOnlineID  newOnlineOrders " + newOrders.size + " parameterOrders " + newOrders.size
            )
            // Counted after the whole batch is stored. A null result makes the !! throw, which
            // lands in the catch and skips the callback and broadcasts.
            val failedOrder = appDatabase.orderDao().failedOrder()
            manager.failedOrderCount = failedOrder
            myApp.sendFailedBroadcast(failedOrder!!)
            // Invoked before the table and order broadcasts are sent.
            onStoreComplete()
            if (tableUpdated) {
                val tableUpdate = Intent(Constants.SOCKET_TABLE_UPDATE)
                LocalBroadcastManager.getInstance(myApp).sendBroadcast(tableUpdate)
            }
            val intent = Intent(Constants.SOCKET_ORDER_UPDATE)
            intent.putExtra(Constants.POSITION, manager.position)
            LocalBroadcastManager.getInstance(myApp).sendBroadcast(intent)
            // process does not suspend, so cancelling the manager's scope does not stop the
            // remaining lines here.
            manager.scope.cancel()
            // Printing needs all of these: a local device, print_id 1, a non-empty item list and a
            // status other than "10". Only the last stored order of the batch is considered.
            if (order != null && myApp.myPreferences.isLocalDevice && order.print_id == 1) {
                val items: Collection<OrderItem>? = order.order_items
                if (items != null && !items.isEmpty() && order.order_status_id != "10") {
                    myApp.printOrderRemoteDevice(order)
                }
            }
        } catch (e: Exception) {
            // The exception is only printed; nothing is rethrown to the caller.
            e.printStackTrace()
        } finally {
            myApp.releaseThread()
        }
    }
}
