/*
 * IntentService that decodes a JSON order from each intent and hands it to a background AsyncTask.
 * For type "1" orders with a table id and status id "5" or "10", the task resets that table to the
 * "Vacant" status and clears its last-order fields. When the order's status text is "Order
 * Deleted", it removes the order and broadcasts BOOK_TABLE_SUCCESS. The task reads the app and
 * database references that onHandleIntent sets before starting it.
 */
package com.garrotra.epos_2021.services

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.garrotra.epos_2021.MyApp
import com.garrotra.epos_2021.comman.Validators
import com.garrotra.epos_2021.daos.AppDatabase
import com.garrotra.epos_2021.models.Order
import com.garrotra.epos_2021.utils.Constants
import com.garrotra.epos_2021.utils.LogUtils

class UpdateOrderAsyncTaskServices : IntentService {
    private var myApp: MyApp? = null
    private var appDatabase: AppDatabase? = null
    var order : Order = Order ()


    /**
     * Delegates to the no-argument constructor; the given context is not kept.
     */
    constructor(context: Context) : this() {
        LogUtils.e("Intent Service")
    }

    constructor() : super("Upload Service")

    var _order_id: Int = 0


    override fun onHandleIntent(intent: Intent?) {
        try {
            myApp = MyApp.getInstance()
            appDatabase = myApp!!.appDatabase
            if (intent != null) {
                // Malformed JSON throws here and is caught below, so no task starts.
                order = Gson().fromJson<Order>(intent.getStringExtra("order"), Order::class.java)
                this._order_id = intent.getIntExtra(Constants._ORDER_ID, 0)
                // The task runs on a pool thread, so onHandleIntent returns before that work ends.
                // It is handed this intent's order, which the next intent cannot replace.
                DeleteOrderAsyncTask(order).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * As an inner class it uses the outer myApp and appDatabase, which must already be set by
     * onHandleIntent.
     */
    inner class DeleteOrderAsyncTask(private val order: Order) : AsyncTask<Any, Any, Any>() {
        protected override fun onPostExecute(aVoid: Any?) {
            super.onPostExecute(aVoid)


        }

        override fun doInBackground(vararg objects: Any): Any? {

            // Table orders with status 5 or 10 release their table back to "Vacant"
            if (order.order_type_id.equals("1", ignoreCase = true) && !Validators.isNullOrEmpty(order.table_id)) {
                if (order.order_status_id.equals("5", ignoreCase = true) || order.order_status_id.equals("10", ignoreCase = true)){
                    // The table takes both the status text and the status id from the app's
                    // "Vacant" status entry.
                    val vacantStatus = myApp!!.findStatus("Vacant")
                    val updateTable = appDatabase!!.tableDao().view(order.table_id)
                    updateTable.status = vacantStatus.status
                    updateTable.locked = false
                    updateTable.last_order_total = 0f
                    updateTable.last_order_id = null
                    updateTable._last_order_id = 0
                    updateTable.last_order_created_at = null
                    updateTable.table_status_id = vacantStatus.id
                    // The reset row is saved back through the table DAO's insert.
                    appDatabase!!.tableDao().insert(updateTable)
                }
            }


            // This check is separate from the table release above, so one order can both free its
            // table and be deleted.
            if (order.order_status.equals("Order Deleted", ignoreCase = true)) {
                appDatabase!!.orderDao().delete(order)

                // Sent only after a deletion, with isFromError set to true.
                sendBookTableSuccessBroadcast(true)
            }
            return null
        }
    }

    /**
     * LocalBroadcastManager delivers this only to receivers registered in this app process.
     */
    private fun sendBookTableSuccessBroadcast(isFromError: Boolean) {
        val intent = Intent(Constants.BOOK_TABLE_SUCCESS)
        intent.putExtra(Constants.IS_FROM_ERROR, isFromError)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}
