/*
 * Removes the stored customer matched by the received customer data, then sends a local broadcast
 * on the service's main scope. The broadcast reuses the add-customer action and is flagged as
 * coming from a delete.
 */
package com.garrotra.epos_2021.services

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garrotra.epos_2021.MyApp
import com.garrotra.epos_2021.utils.Constants
import kotlinx.coroutines.launch

class DeleteCustomerEventHandleCoroutine(private val customerData: String, private val service: SocketIoForegroundService) {

    fun run() {
        val myApp = MyApp.getInstance()
        val customer = myApp.appDatabase.customerDao().view(customerData)
        if (customer != null) {
            myApp.appDatabase.customerDao().delete(customer.id)
        }
        // This runs even when no stored customer matched, so receivers see the delete event for
        // unknown customers too.
        service.scopeMain.launch {
            val intent = Intent(Constants.ADD_CUSTOMER_EVENT).apply {
                putExtra(Constants.ORDER_OBJECT, customerData)
                putExtra(Constants.IS_FROM_DELETE_CUSTOMER, true)
            }
            LocalBroadcastManager.getInstance(service.applicationContext).sendBroadcast(intent)
        }
    }
}
