/*
 * Builds the grouped order list for the home screen. It reads four order-type settings and the
 * current user's list permissions, then queries pending orders for each enabled group from the
 * local order DAO using a pair of status lists. Each non-empty group is wrapped in a titled
 * OrderSection and appended to the caller's localObjects. The failed-order count is stored in the
 * shared IntRef before the callback fires, and the manager's scope is cancelled last.
 */
package com.garrotra.epos_2021.socket_manage

import android.util.Log
import com.garrotra.R
import com.garrotra.epos_2021.MyApp
import com.garrotra.epos_2021.comman.CommonFunctions
import com.garrotra.epos_2021.models.Order
import com.garrotra.epos_2021.models.OrderSection
import com.garrotra.epos_2021.utils.Constants
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.cancel

/**
 * localObjects is appended to, never cleared, so sections land after anything the caller already
 * put there; failedOrderCount is an out-parameter the caller reads after the callback.
 */
internal fun homePageTheme4Orders(
    showPaidOrders: Boolean,
    showCompletedOrders: Boolean,
    myApp: MyApp,
    isArchived: Boolean,
    localObjects: ArrayList<Any>,
    failedOrderCount: Ref.IntRef,
    onResponseCallBack: (ArrayList<Any>) -> Unit,
    manager: OrderSyncInDatabaseManager
) {
    // currentDate is passed only to the five-argument DAO overload, which runs only when
    // filterStatuses is non-empty.
    val currentDate: String = CommonFunctions.convertMsToDesiredFormat(
        System.currentTimeMillis(),
        Constants.DATE_FORMAT
    )
    CommonFunctions.convertMsToDesiredFormat(System.currentTimeMillis(), Constants.DATE_FORMAT)
    // Status selection: with both flags false, filterStatuses stays empty and statuses is
    // 1,2,3,4,6,7. showPaidOrders empties statuses and adds 5 and 10 to filterStatuses. If both
    // flags are set, filterStatuses becomes 5,10,5,10 with the entries duplicated.
    var filterStatuses = ArrayList<String>()
    var statuses = ArrayList<String>()
    statuses.add("1")
    statuses.add("2")
    statuses.add("3")
    statuses.add("4")
    statuses.add("6")
    statuses.add("7")
    if (showPaidOrders) {
        filterStatuses.add("5")
        filterStatuses.add("10")
        statuses = ArrayList()
    }
    if (showCompletedOrders) {
        filterStatuses.add("5")
        filterStatuses.add("10")
    }
    // A missing setting throws NullPointerException here before any query runs.
    val isCollection = myApp.findSetting("is_collection")!!
    val isWaiting = myApp.findSetting("is_waiting")!!
    val isDelivery = myApp.findSetting("is_delivery")!!
    val isDineIn = myApp.findSetting("is_dinein")!!

    var collectionOrders: ArrayList<Order> = ArrayList()
    var deliveryOrders: ArrayList<Order> = ArrayList()
    var waitingOrders: ArrayList<Order> = ArrayList()
    var dineInOrders: ArrayList<Order> = ArrayList()
    val isTheme5 = myApp.isTheme5()

    // Each setting counts as enabled when its value is "true" or "1". Dine-in also needs the
    // active-order view selected or theme 5.
    if ((isDineIn.value == "true" || isDineIn.value == "1") && (myApp.isActiveOrderSelected || isTheme5)) {
        // A null userPermission leaves the group as the empty list created above, so no section is
        // added for it.
        if (MyApp.userPermission != null && MyApp.userPermission!!.dinein.actions.list) {
            // The overload is chosen by whether a filter exists, and the first argument selects
            // the order group being loaded.
            if (filterStatuses.size > 0)
                dineInOrders = myApp.appDatabase.orderDao()
                    .allPendingOrders(
                        "1",
                        currentDate,
                        statuses,
                        filterStatuses,
                        isArchived
                    ) as ArrayList<Order>
            else
                dineInOrders = myApp.appDatabase.orderDao()
                    .allPendingOrders(
                        "1",
                        statuses,
                        isArchived
                    ) as ArrayList<Order>
        }
    }

    if (isCollection.value == "true" || isCollection.value == "1") {
        if (MyApp.userPermission != null && MyApp.userPermission!!.collection.actions.list) {
            if (filterStatuses.size > 0)
                collectionOrders = myApp.appDatabase.orderDao()
                    .allPendingOrders(
                        "2",
                        currentDate,
                        statuses,
                        filterStatuses,
                        isArchived
                    ) as ArrayList<Order>
            else
                collectionOrders = myApp.appDatabase.orderDao()
                    .allPendingOrders(
                        "2",
                        statuses,
                        isArchived
                    ) as ArrayList<Order>
        }
    }

    if (isDelivery.value == "true" || isDelivery.value == "1") {
        if (MyApp.userPermission != null && MyApp.userPermission!!.delivery.actions.list) {
            if (filterStatuses.size > 0)
                deliveryOrders = myApp.appDatabase.orderDao()
                    .allPendingOrders(
                        "3",
                        currentDate,
                        statuses,
                        filterStatuses,
                        isArchived
                    ) as ArrayList<Order>
            else {
                // Only the unfiltered delivery query attaches customers. Filtered delivery orders
                // and the other groups keep whatever customer the DAO returned.
                deliveryOrders = myApp.appDatabase.orderDao()
                    .allPendingOrders(
                        "3",
                        statuses,
                        isArchived
                    ) as ArrayList<Order>
                // Each customer is looked up one at a time by _customer_id, so N delivery orders
                // cost N extra customer queries.
                for (i in 0 until deliveryOrders.size) {
                    deliveryOrders[i].customer =
                        myApp.appDatabase.customerDao().view(deliveryOrders[i]._customer_id)
                }
            }
        }
    }

    // Waiting orders are still queried under theme 5, but the section check further down drops
    // them in that theme.
    if (isWaiting.value == "true" || isWaiting.value == "1") {
        if (MyApp.userPermission != null && MyApp.userPermission!!.waiting.actions.list) {
            if (filterStatuses.size > 0)
                waitingOrders = myApp.appDatabase.orderDao()
                    .allPendingOrders(
                        "5",
                        currentDate,
                        statuses,
                        filterStatuses,
                        isArchived
                    ) as ArrayList<Order>
            else
                waitingOrders = myApp.appDatabase.orderDao()
                    .allPendingOrders(
                        "5",
                        statuses,
                        isArchived
                    ) as ArrayList<Order>
        }
    }

    // Sections are appended in a fixed order: dine-in, collection, delivery, waiting. Dine-in only
    // appears under theme 5.
    if (dineInOrders.size > 0 && isTheme5)
        localObjects.add(
            OrderSection(
                String.format("EATIN Orders (%d)", dineInOrders.size),
                dineInOrders
            )
        )

    if (collectionOrders.size > 0)
        localObjects.add(
            OrderSection(
                String.format("Collection Orders (%d)", collectionOrders.size),
                collectionOrders
            )
        )

    // Under theme 5 the delivery heading comes from the park_eat string resource. For example, 3
    // orders gives that text followed by " Orders (3)".
    if (deliveryOrders.size > 0)
        localObjects.add(
            OrderSection(
                String.format(
                    if (isTheme5) myApp.getString(R.string.park_eat) + " Orders (%d)" else "Delivery Orders (%d)",
                    deliveryOrders.size
                ),
                deliveryOrders
            )
        )

    // Waiting orders appear only outside theme 5, the mirror of the dine-in rule.
    if (waitingOrders.size > 0 && !isTheme5)
        localObjects.add(
            OrderSection(
                String.format("Waiting Orders (%d)", waitingOrders.size),
                waitingOrders
            )
        )

    // Written before the callback so the caller sees the fresh count when it handles the list.
    failedOrderCount.element = myApp.appDatabase.orderDao().failedOrder()

    Log.e("localObjects", "failedOrderCount before ")
    // The callback receives the same localObjects instance the caller passed in, not a copy made
    // here.
    onResponseCallBack.invoke(
        localObjects
    )
    // This task's scope is cancelled only after the list has been handed over.
    manager.scope.cancel()
}
