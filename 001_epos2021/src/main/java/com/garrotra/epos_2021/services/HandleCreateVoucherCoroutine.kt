/*
 * Saves a voucher received by the service. If the voucher has a customer, that customer is
 * inserted first and the voucher is linked to its new row id. The stored row's local _id is
 * carried over when the voucher id already exists.
 */
package com.garrotra.epos_2021.services

import com.garrotra.epos_2021.MyApp
import com.garrotra.epos_2021.models.Voucher

class HandleCreateVoucherCoroutine(private val voucherObj: Voucher, private val service: SocketIoForegroundService) {
    fun run() {

        val myApp = MyApp.getInstance()
        try {
            voucherObj.customer?.run {
                voucherObj.customer!!._id = myApp.appDatabase.customerDao().insert(voucherObj.customer!!).toInt()
                voucherObj._customer_id = voucherObj.customer!!._id
            }

            val storedVoucher = myApp.appDatabase.voucherDao().view(voucherObj.id)
            storedVoucher?.run {
                voucherObj._id = storedVoucher._id
            }
            voucherObj._id = myApp.appDatabase.voucherDao().insert(voucherObj).toInt()
            service.voucherSuccessBroadcast()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
