// Stand-in for the payment SDK's batchdispatcher module, which no registry serves here.
package com.stripe.batchdispatcher

/** Sends a batch somewhere and says whether it may leave the queue. */
interface Dispatcher<T> {
    suspend fun dispatch(batch: List<T>): Result

    sealed class Result {
        data object Success : Result()

        data class Retry(val reason: RetryReason) : Result()

        enum class RetryReason { APPLICATION_ERROR, RPC_ERROR, NO_NETWORK }
    }
}
