/*
 * Builds the home screen's order list, made of section Header rows each followed by its matching
 * orders, from the local database, and passes that list and the failed-order count to a callback.
 * When orderTypeId is empty or "0", it builds one section per order type that is enabled in site
 * settings and allowed by user permissions. Otherwise it builds an in-progress section and,
 * optionally, a recently-completed section for that single type. The task only appends to the
 * caller's localObjects list and never clears it. It writes the failed count into the shared
 * failedOrderCount ref and finally cancels manager.scope.
 */
package com.garrotra.epos_2021.socket_manage

import android.util.Log
import com.garrotra.R
import com.garrotra.epos_2021.MyApp
import com.garrotra.epos_2021.comman.CommonFunctions
import com.garrotra.epos_2021.comman.Validators
import com.garrotra.epos_2021.models.Header
import com.garrotra.epos_2021.models.Order
import com.garrotra.epos_2021.models.SiteSetting
import com.garrotra.epos_2021.utils.Constants
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.cancel

/**
 * Holds the filter flags and the output targets for a single home-page refresh. localObjects and
 * failedOrderCount are owned by the caller and are written here rather than returned.
 */
internal class UpdateHomePageTask(
    private val showPaidOrders: Boolean,
    private val showCompletedOrders: Boolean,
    private val orderTypeId: String,
    private val myApp: MyApp,
    private val isArchived: Boolean,
    private val localObjects: ArrayList<Any>,
    private val failedOrderCount: Ref.IntRef,
    private val onResponseCallBack: (ArrayList<Any>, Int) -> Unit,
    private val manager: OrderSyncInDatabaseManager
)
{

    /**
     * Runs every database query on the calling thread, then delivers the result through
     * onResponseCallBack. Because it cancels manager.scope at the end, work still running in that
     * scope stops after the result is delivered.
     */
    fun updateHomePage() {
        // Today's date in Constants.DATE_FORMAT. It is passed only to the query overloads that
        // also take completed statuses.
        val currentDate: String? = CommonFunctions.convertMsToDesiredFormat(System.currentTimeMillis(), Constants.DATE_FORMAT)
        CommonFunctions.convertMsToDesiredFormat(System.currentTimeMillis(), Constants.DATE_FORMAT)
        // Status ids of completed orders to show next to the in-progress ones
        val completedStatus = ArrayList<String>()

        // Status ids treated as in progress when neither flag changes them.
        var defaultStatus = arrayListOf("1", "2", "3", "4", "6", "7")

        // Paid mode swaps the in-progress statuses for completed ones. The overloads below then
        // receive an empty defaultStatus, so the list shows only orders with status 5 or 10.
        if (showPaidOrders){
            completedStatus.add("5")
            completedStatus.add("10")
            defaultStatus = arrayListOf()
        }

        // If both flags are set, completedStatus becomes ["5","10","5","10"], and the duplicate
        // ids are passed to the queries as they are.
        if (showCompletedOrders){
            completedStatus.add("5")
            completedStatus.add("10")
        }
        // An empty or "0" orderTypeId means all types: one query per enabled type. Any other value
        // is queried as a single type id.
        if (Validators.isNullOrEmpty(orderTypeId) || orderTypeId.equals("0", true)) {
            var inProgressDeliveryOrders = arrayListOf<Order>()
            var inProgressCollectionOrders = arrayListOf<Order>()
            var inProgressWaitingOrders = arrayListOf<Order>()
            var inProgressDinein = arrayListOf<Order>()

            var collectionSetting: SiteSetting = myApp.findSetting("is_collection")
            var waitingSetting: SiteSetting = myApp.findSetting("is_waiting")
            var deliverySetting: SiteSetting = myApp.findSetting("is_delivery")
            var dineInSetting = myApp.findSetting("is_dinein")
            val isTheme5 = myApp.isTheme5()


            // Dine-in needs three things: the setting set to "true" or "1", either an active order
            // selected or theme 5, and list permission for dine-in.
            if (dineInSetting != null && (dineInSetting?.value.equals("true") || dineInSetting?.value.equals("1")) && (myApp.isActiveOrderSelected || isTheme5) && (MyApp.userPermission!=null && MyApp.userPermission.dinein.actions.list)) {
                // Passes order type "1". The overload that takes the date and completedStatus is
                // used only when a flag added completed statuses; otherwise only defaultStatus
                // filters the orders.
                inProgressDinein =
                    if (completedStatus.size > 0) myApp.appDatabase.orderDao().allPendingOrders(
                        "1",
                        currentDate,
                        defaultStatus,
                        completedStatus,
                        isArchived
                    ) as ArrayList<Order> else myApp.appDatabase.orderDao().allPendingOrders(
                        "1",
                        defaultStatus,
                        isArchived
                    ) as ArrayList<Order>
            }

            // Collection orders use type id "2" and follow the same setting, permission and
            // overload rules as dine-in.
            if (( collectionSetting.value.equals("true") || collectionSetting.value.equals("1"))    && (MyApp.userPermission!=null && MyApp.userPermission.collection.actions.list)){
                inProgressCollectionOrders =
                    if (completedStatus.size > 0) myApp.appDatabase.orderDao().allPendingOrders(
                        "2",
                        currentDate,
                        defaultStatus,
                        completedStatus,
                        isArchived
                    ) as ArrayList<Order> else myApp.appDatabase.orderDao().allPendingOrders(
                        "2",
                        defaultStatus,
                        isArchived
                    ) as ArrayList<Order>
            }

            // Delivery orders use type id "3".
            if(( deliverySetting.value.equals("true") || deliverySetting.value.equals("1")) &&  (MyApp.userPermission!=null && MyApp.userPermission.delivery.actions.list)){
                if (completedStatus.size > 0) {
                    inProgressDeliveryOrders = myApp.appDatabase.orderDao().allPendingOrders(
                        "3",
                        currentDate,
                        defaultStatus,
                        completedStatus,
                        isArchived
                    ) as ArrayList<Order>
                } else {
                    inProgressDeliveryOrders = myApp.appDatabase.orderDao().allPendingOrders(
                        "3",
                        defaultStatus,
                        isArchived
                    ) as ArrayList<Order>
                    // Attaches each order's customer record, looked up by _customer_id, so
                    // delivery rows can show customer details.
                    inProgressDeliveryOrders.forEachIndexed { _, order ->
                        order.customer = myApp.appDatabase.customerDao().view(order._customer_id) }
                } }
            // Waiting orders use type id "5".
            if(( waitingSetting.value.equals("true") || waitingSetting.value.equals("1"))  && (MyApp.userPermission!=null && MyApp.userPermission.waiting.actions.list)){
                inProgressWaitingOrders =
                    if (completedStatus.size > 0) myApp.appDatabase.orderDao().allPendingOrders(
                        "5",
                        currentDate,
                        defaultStatus,
                        completedStatus,
                        isArchived
                    ) as ArrayList<Order> else myApp.appDatabase.orderDao().allPendingOrders("5", defaultStatus, isArchived) as ArrayList<Order> }


            // Sections are added in a fixed order: dine-in, collection, delivery, waiting. Empty
            // sections get no header. For example, 3 collection orders add "Collection Orders (3)"
            // and then those 3 orders.
            if (inProgressDinein.size > 0) {
                localObjects.add(Header(
                    String.format(if (isTheme5) "EATIN Orders (%d)" else "DineIn Orders (%d)", inProgressDinein!!.size), -1))
                localObjects.addAll(inProgressDinein)
            }
            if (inProgressCollectionOrders!!.size > 0) {
                localObjects.add(Header(String.format("Collection Orders (%d)", inProgressCollectionOrders!!.size), -1))
                localObjects.addAll(inProgressCollectionOrders)
            }
            if (inProgressDeliveryOrders!!.size > 0) {
                // Under theme 5 the delivery header label comes from the park_eat string resource,
                // not from fixed text.
                localObjects.add(Header(String.format(if (isTheme5) myApp.getString(R.string.park_eat)+" Orders (%d)" else "Delivery Orders (%d)", inProgressDeliveryOrders!!.size), -2))
                localObjects.addAll(inProgressDeliveryOrders)
            }
            if (inProgressWaitingOrders!!.size > 0) {
                localObjects.add(Header(String.format("Waiting Orders (%d)", inProgressWaitingOrders!!.size), -3))
                localObjects.addAll(inProgressWaitingOrders)
            }
        }
        else {
            // Single-type mode queries only defaultStatus here. It is empty in paid mode, and that
            // query returns whatever inprogress yields for an empty status list.
            val inProgressOrders = myApp.appDatabase.orderDao().inprogress(orderTypeId, defaultStatus, isArchived) as ArrayList<Order>
            if (inProgressOrders.size > 0) {
                localObjects.add(Header(String.format("Orders in progress (%d)", inProgressOrders.size), -1))
                // Only type "3" orders get their customer records attached.
                if (orderTypeId.equals("3", true))
                    inProgressOrders.forEachIndexed { _, order ->
                        order?.customer = myApp.appDatabase.customerDao().view(order._customer_id)}
                localObjects.addAll(inProgressOrders)
            }
            // The completed section exists only when one of the flags added statuses. The date is
            // computed again at the time of this call.
            if (completedStatus.size > 0) {
                val completedOrders = myApp.appDatabase.orderDao().completed(
                    orderTypeId,
                    CommonFunctions.convertMsToDesiredFormat(
                        System.currentTimeMillis(),
                        Constants.DATE_FORMAT
                    ), completedStatus, isArchived
                ) as ArrayList<Order>
                if (completedOrders.size > 0) {
                    if (orderTypeId.equals("3", true)) completedOrders.forEachIndexed { _, order -> order?.customer = myApp.appDatabase.customerDao().view(order._customer_id) }
                    localObjects.add(Header(String.format("Recently completed (%d)", completedOrders.size), -2))
                    localObjects.addAll(completedOrders)
                }
            }
        }

        // Stored in the caller's shared ref so the count can be read after the callback as well.
        failedOrderCount.element = myApp.appDatabase.orderDao().failedOrder()
        Log.e("localObjects", "failedOrderCount before ")
        // The callback receives the same list instance it passed in, now with the headers and
        // orders appended.
        onResponseCallBack.invoke(localObjects, failedOrderCount.element)
        // Cancels this task's own scope once the result is delivered.
        manager.scope.cancel()
    }
}
