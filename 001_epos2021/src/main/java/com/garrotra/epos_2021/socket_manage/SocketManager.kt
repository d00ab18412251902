package com.garrotra.epos_2021.socket_manage

import com.garrotra.epos_2021.services.SocketIoForegroundService

/** The running sync service (set when it is created), for the calls that reach it from outside. */
class SocketManager {
    var service: SocketIoForegroundService? = null

    /** The counterpart of the service's addIfNotUploadedOrder: the server now has this order. */
    fun removeNotUploadedOrder(uniqueId: String?) {
        service?.listOfNotUploadedOrder?.removeAll { it.unique_id == uniqueId }
    }
}
