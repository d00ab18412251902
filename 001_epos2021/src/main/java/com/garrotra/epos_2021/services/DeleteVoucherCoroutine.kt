/*
 * Deletes the stored voucher whose JSON "id" string parses to an Int, then posts the
 * voucher-success broadcast on the service's main scope.
 */
package com.garrotra.epos_2021.services

import com.garrotra.epos_2021.MyApp
import kotlinx.coroutines.launch
import org.json.JSONObject

class DeleteVoucherCoroutine(private val voucherJson: JSONObject, private val service: SocketIoForegroundService) {

    fun run() {
        val voucherDao = MyApp.getInstance().appDatabase.voucherDao()
        // A missing or non-numeric "id" throws here, before any broadcast.
        voucherDao.deleteById(voucherJson.getString("id").toInt())
        service.scopeMain.launch {
            service.voucherSuccessBroadcast()
        }
    }
}
