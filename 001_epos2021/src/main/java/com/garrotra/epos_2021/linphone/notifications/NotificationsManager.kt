/*
 * Listens for Linphone call state changes and, for each call that arrives, starts an
 * IncomingCallHandler run on a private coroutine scope; the listener must be added to a Core
 * before it receives anything.
 */
package com.garrotra.epos_2021.linphone.notifications

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub

/** Hands each incoming call to IncomingCallHandler, one call at a time in arrival order. */
class NotificationsManager(val context: Context) {
    /**
     * limitedParallelism(1) lets only one handler run at a time, and SupervisorJob keeps a failing
     * handler from cancelling the ones queued after it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    val listener = object : CoreListenerStub() {
        override fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {
            // Any other state is ignored.
            if (state == Call.State.IncomingReceived) {
                scope.launch { IncomingCallHandler(call, this@NotificationsManager).run() }
            }
        }
    }
}
