// Stand-in for the payment SDK's batchdispatcher module, which no registry serves here.
package com.stripe.batchdispatcher

import com.stripe.logwriter.LogWriter

/** Moves batches from a collector to a dispatcher; a batch leaves the queue only on Success. */
class BatchDispatcher<T>(
    private val collector: Collector<T>,
    private val dispatcher: Dispatcher<T>,
    private val scheduler: Scheduler,
    private val logWriter: LogWriter
) {
    fun dispatchBatch() = scheduler.schedule {
        val batch = collector.peek(BATCH_SIZE)
        if (batch.isNotEmpty()) {
            when (val result = dispatcher.dispatch(batch)) {
                Dispatcher.Result.Success -> collector.remove(batch.size)
                is Dispatcher.Result.Retry -> logWriter.write(TAG, "kept ${batch.size} for retry: ${result.reason}", null)
            }
        }
    }

    private companion object {
        const val BATCH_SIZE = 100
        const val TAG = "BatchDispatcher"
    }
}
