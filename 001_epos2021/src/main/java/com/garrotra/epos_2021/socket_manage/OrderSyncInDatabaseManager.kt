package com.garrotra.epos_2021.socket_manage

import com.garrotra.epos_2021.MyApp
import com.garrotra.epos_2021.models.Order
import java.util.Calendar
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.launch

/**
 * Runs the tasks that build the home lists and the order history from the local orders database, and
 * stores received orders, each on a scope of its own: a task cancels its scope once it has handed over
 * its list, which ends that task alone. The callbacks are called on the task's background thread.
 */
class OrderSyncInDatabaseManager {
    private val taskScope = ThreadLocal<CoroutineScope>()

    /** The scope of the task running on this thread. */
    val scope: CoroutineScope
        get() = taskScope.get() ?: CoroutineScope(Dispatchers.IO)

    /** List position of the order last handed to the socket service; sent back with SOCKET_ORDER_UPDATE. */
    var position = -1

    /** How many orders have not reached the server, as last counted. */
    var failedOrderCount = 0

    private fun launch(task: () -> Unit) {
        val own = CoroutineScope(Dispatchers.IO)
        own.launch(taskScope.asContextElement(own)) { task() }
    }

    /** Every stepDays-th day from fromDate up to and including toDate. */
    fun getDatesRangeJava7(fromDate: Date, toDate: Date, stepDays: Int): List<Date?> {
        val dates = ArrayList<Date?>()
        val calendar = Calendar.getInstance()
        calendar.time = fromDate
        while (!calendar.time.after(toDate)) {
            dates.add(calendar.time)
            calendar.add(Calendar.DATE, stepDays)
        }
        return dates
    }

    /** Header rows, each followed by its orders, of the order type ("0" for all types), with the failed-order count. */
    fun updateHomePage(
        showPaidOrders: Boolean, showCompletedOrders: Boolean, orderTypeId: String, myApp: MyApp,
        isArchived: Boolean, onResponseCallBack: (ArrayList<Any>, Int) -> Unit
    ) {
        launch {
            UpdateHomePageTask(showPaidOrders, showCompletedOrders, orderTypeId, myApp, isArchived, ArrayList(),
                Ref.IntRef(), { list, failed ->
                    failedOrderCount = failed
                    onResponseCallBack(list, failed)
                }, this).updateHomePage()
        }
    }

    /** The theme4 list: one OrderSection per order type that has orders. */
    fun updateHomePageTheme4(
        showPaidOrders: Boolean, showCompletedOrders: Boolean, myApp: MyApp, isArchived: Boolean,
        onResponseCallBack: (ArrayList<Any>) -> Unit
    ) {
        val failed = Ref.IntRef()
        launch {
            homePageTheme4Orders(showPaidOrders, showCompletedOrders, myApp, isArchived, ArrayList(), failed, { list ->
                failedOrderCount = failed.element
                onResponseCallBack(list)
            }, this)
        }
    }

    /**
     * The order history from fromDate to toDate: filterType 0 daily, 1 range, 2 weekly, 3 custom; query
     * searches by number or text, or with isFromTableFilter names a table. A Header per date section.
     */
    fun orderHistory(
        filterType: Int, fromDate: Date, toDate: Date, query: String, myApp: MyApp, isArchived: Boolean,
        isFromTableFilter: Boolean, onResponseCallBack: (ArrayList<Any>, Int) -> Unit
    ) {
        launch {
            EposOrderHistoryUpdate(filterType, fromDate, this, toDate, ArrayList(), query, myApp, isArchived,
                isFromTableFilter, onResponseCallBack, failedOrderCount).update()
        }
    }

    /** Stores orders from the server or another till (StoreLocalDatabaseProcess); onComplete once they are in. */
    fun storeOrderInDatabase(newOrders: ArrayList<Order>, myApp: MyApp, isFromUnSyncOrder: Boolean, onComplete: () -> Unit) {
        launch { StoreLocalDatabaseProcess(myApp, newOrders, isFromUnSyncOrder, this, onComplete).process() }
    }
}
