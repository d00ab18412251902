// Stand-in for the payment SDK's batchdispatcher module, which no registry serves here.
package com.stripe.batchdispatcher

/** Decides where and when a dispatch task runs. */
fun interface Scheduler {
    fun schedule(task: suspend () -> Unit)
}
