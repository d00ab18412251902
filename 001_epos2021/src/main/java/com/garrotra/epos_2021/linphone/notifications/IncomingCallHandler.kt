/*
 * Looks up the caller of an incoming linphone call in the local customer table and records or
 * refreshes a pending call log for the caller's number. It then passes that log as JSON in a
 * "call_received" intent to the app. The database work runs on whatever dispatcher calls run, and
 * only the notify step is moved to the main thread.
 */
package com.garrotra.epos_2021.linphone.notifications

import android.content.Intent
import com.google.gson.Gson
import com.garrotra.epos_2021.MyApp
import com.garrotra.epos_2021.comman.Validators
import com.garrotra.epos_2021.linphone.utils.LinphoneUtils
import com.garrotra.epos_2021.models.CallLogs
import com.garrotra.epos_2021.models.Customer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.linphone.core.Call
import org.linphone.core.tools.Log

class IncomingCallHandler(
    val call: Call,
    val manager: NotificationsManager
) {
    suspend fun run() {

        var mCustomer: Customer? = null
        val displayName = LinphoneUtils.getDisplayName(call.remoteAddress)
        var username = call.remoteAddress.username

        Log.e("mobileNumber", "mobileNumbermobileNumber $username")
        // UK numbers are normalised from "+44" to a leading "0"
        if (!Validators.isNullOrEmpty(username)) {
            // Only the first occurrence is replaced, so "+441234" becomes "01234"; other numbers
            // pass through unchanged.
            username = if (username!!.startsWith("+44")) {
                username.replaceFirst("+44", "0")
            } else {
                username
            }
        }
        val context = MyApp.getInstance()
        var customer = context.appDatabase.customerDao().find(username)
        val callLog = CallLogs()
        if (customer != null) {
            callLog.customer_id = customer.id
            callLog.customer_name = customer.name
        } else {
            // An unknown caller gets a Customer built only in memory, named from the SIP display
            // name; it is attached to the log but not inserted here.
            mCustomer = Customer()
            mCustomer.mobile = username
            mCustomer.name = displayName
            customer = mCustomer
            callLog.customer_name = mCustomer.name
            callLog.number = customer.mobile
        }
        callLog.customer = customer
        // Both branches end with the log's number set to the normalised username.
        callLog.number = username
        callLog.device_id = context.myPreferences.registeredDevice.id
        callLog.status = "pending"
        // When a log already exists for this number, its id and _id are copied across so the
        // update overwrites that row instead of adding a second one.
        var existingCallLog = context.appDatabase.calllogDao().selectByNumber(username)
        var callLogId = 0
        if (existingCallLog != null) {
            callLog.id = existingCallLog.id
            callLog._id = existingCallLog._id
            callLogId = context.appDatabase.calllogDao().update(callLog)
        } else {
            callLogId = context.appDatabase.calllogDao().insert(callLog).toInt()
        }

        callLog._id = callLogId
        val callerAddress = call.remoteAddress.asStringUriOnly()
        Log.i("[Notifications Manager] Showing incoming call notification for [$callerAddress]")
        val data = Intent("call_received")
        data.putExtra("calllogs", Gson().toJson(callLog))
        // Only the notify call runs on the main thread.
        withContext(Dispatchers.Main) {
            context.notifyCallReceived(
                manager.context,
                data
            )
        }
    }

}
