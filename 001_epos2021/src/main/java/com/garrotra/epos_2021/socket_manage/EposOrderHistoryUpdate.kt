/*
 * Builds a sectioned order-history list for one date filter and hands it to a callback. update()
 * first turns filterType into an ordered map from start-date string to end-date string. For each
 * entry it then picks a DAO query from the search text and appends a Header plus that period's
 * orders to localObjects, but only when the period returned any orders. It finally invokes
 * onResponseCallBack with the filled list and failedOrderCount, then cancels the manager's
 * coroutine scope.
 */
package com.garrotra.epos_2021.socket_manage

import com.garrotra.epos_2021.MyApp
import com.garrotra.epos_2021.comman.CommonFunctions
import com.garrotra.epos_2021.comman.Validators
import com.garrotra.epos_2021.models.Header
import com.garrotra.epos_2021.models.Order
import com.garrotra.epos_2021.utils.Constants
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.cancel

/**
 * order history update and send callback
 * @param localObjects holds the actual array list of updated history data
 */
internal class EposOrderHistoryUpdate(
    private val filterType: Int,
    private val fromDate: Date,
    private val manager: OrderSyncInDatabaseManager,
    private val toDate: Date,
    private val localObjects: ArrayList<Any>,
    private var query: String,
    private val myApp: MyApp,
    private val isArchived: Boolean,
    private val isFromTableFilter: Boolean,
    private val onResponseCallBack: (ArrayList<Any>, Int) -> Unit,
    private val failedOrderCount: Int) {
        fun update() {
            // mutableMapOf keeps insertion order, so sections come out in the order the dates were
            // generated. A repeated start date overwrites its earlier entry. For every mode except
            // weekly, key and value are the same string.
            var dates = mutableMapOf<String, String>()
            // Filter dates for history table
            if (filterType == 0) { /*Daily*/
                // Daily mode uses only fromDate, and toDate is ignored.
                val dateToAdd = CommonFunctions.convertMsToDesiredFormat(fromDate.time, Constants.DATE_FORMAT)
                dates[dateToAdd] = dateToAdd
            } else if (filterType == 1) { /*Range*/
                val startToEndDatesList: List<Date?> =
                    manager.getDatesRangeJava7(fromDate, toDate, 1)
                for (date in startToEndDatesList) {
                    val dateToAdd =
                        date?.let { CommonFunctions.convertMsToDesiredFormat(it.time, Constants.DATE_FORMAT) }
                    // Null dates from the manager's list are skipped.
                    dateToAdd?.let { dates[it] = dateToAdd }
                }
            } else if (filterType == 2) { /*Weekly*/
                val startToEndDatesList: List<Date?> =
                    manager.getDatesRangeJava7(fromDate, toDate, 7)
                // One Calendar is reused for every week. A null date leaves it at the previous
                // week's shifted time, but that entry is still dropped because dateFrom is null.
                val cal = Calendar.getInstance()
                for (date in startToEndDatesList) {
                    if (date != null) {
                        cal.time = date
                    }
                    cal.add(Calendar.DAY_OF_WEEK, 6); //add 6 days to each date to get end date of week
                    val dateFrom =
                        date?.let { CommonFunctions.convertMsToDesiredFormat(it.time, Constants.DATE_FORMAT) }
                    val dateTo =
                        cal.time.time?.let {
                            CommonFunctions.convertMsToDesiredFormat(
                                it,
                                Constants.DATE_FORMAT
                            )
                        }
                    if (dateFrom != null && dateTo != null) {
                        // A week starting on day D is stored as D -> D+6, and the DAO queries
                        // receive both bounds.
                        dates[dateFrom] = dateTo
                    }
                }
            } else if (filterType == 3) {
                // Built the same way as Range mode, with a one-day step and one entry per day.
                val startToEndDatesList: List<Date?> =
                    manager.getDatesRangeJava7(fromDate, toDate, 1)
                for (date in startToEndDatesList) {
                    val dateAdd =
                        date?.let { CommonFunctions.convertMsToDesiredFormat(it.time, Constants.DATE_FORMAT) }
                    if (dateAdd != null) dates.put(dateAdd, dateAdd)
                }
            }

            // Any filterType outside 0..3 leaves dates empty, so the callback receives an empty
            // list.
            localObjects.clear()

            // The same ten status strings are passed to every history query in the loop below.
            val statusList = ArrayList<String>()
            statusList.add("1")
            statusList.add("2")
            statusList.add("3")
            statusList.add("4")
            statusList.add("7")
            statusList.add("5")
            statusList.add("6")
            statusList.add("9")
            statusList.add("10")
            statusList.add("14")

            // Each header gets a negative id: -1 for the first section that has orders, -2 for the
            // next, and so on. The counter advances only when a section is added.
            var dateSection=1

            // Numeric queries search customers, anything else searches the whole history. The
            // pattern is built once for all days; toInt drops leading zeros, so "007" becomes "%7%".
            val number = query.trim().toIntOrNull()
            val pattern = "%" + (number ?: query.trim()) + "%"

            for (item in dates) {
                val localOrders: ArrayList<Order>

                // With no search text, non-delivery and delivery orders are fetched separately.
                // Each delivery order then gets its customer through one lookup by _customer_id.
                // Delivery orders are appended after the others within the same day.
                if (Validators.isNullOrEmpty(query)) {
                    localOrders = myApp.appDatabase?.orderDao()!!.historyListWithoutDelivery(
                        item.key, item.value, statusList,isArchived) as ArrayList<Order>

                    val deliveryOrders = myApp.appDatabase?.orderDao()!!.historyListWithDelivery(
                        item.key, item.value, statusList, isArchived ) as ArrayList<Order>

                    for (order in deliveryOrders) {
                        order.customer = myApp.appDatabase?.customerDao()!!.view(order._customer_id)
                    }

                    localOrders.addAll(deliveryOrders)
                } else if (isFromTableFilter) {
                    // The table filter receives the raw query, not the %-wrapped pattern.
                    localOrders = myApp.appDatabase?.orderDao()!!.historyListFilterTableWise(
                            item.key,
                            item.value,
                            statusList,
                            query, isArchived
                        ) as ArrayList<Order>
                } else {
                    if (number != null) {
                        localOrders = myApp.appDatabase?.orderDao()!!.historyListCustomer(
                                item.key,
                                item.value,
                                statusList,
                                pattern, isArchived
                            ) as ArrayList<Order>
                    } else {
                        localOrders = myApp.appDatabase?.orderDao()!!.historyList(
                                item.key,
                                item.value,
                                statusList,
                                pattern, isArchived
                            ) as ArrayList<Order>
                    }
                }

                if (localOrders.size > 0) {
                    // Equal bounds give a single "dd MMM yyyy" header. A week gives "dd MMM - dd
                    // MMM yyyy", with the year shown only on the end date.
                    if (item.key.equals(item.value, true)) {
                        localObjects.add(Header(item.key.fromJavaFormatToListFormat(), dateSection*-1))
                    }
                    else {
                        localObjects.add(Header(item.key.fromJavaFormatToListFormat("dd MMM") + " - " + item.value.fromJavaFormatToListFormat(), dateSection*-1))
                    }
                    dateSection++
                    localObjects.addAll(localOrders)
                }

            }

            // The callback receives the same localObjects instance that this class clears and
            // fills, not a copy.
            onResponseCallBack(localObjects, failedOrderCount)
            manager.scope.cancel()

        }
    /**
     * Re-parses a Constants.DATE_FORMAT string into outPattern for header labels.
     */
    fun String.fromJavaFormatToListFormat(outPattern:String="dd MMM yyyy")=CommonFunctions.formatUnknownDateTime(this, Constants.DATE_FORMAT, outPattern)

}
