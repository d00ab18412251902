// Stand-in for the payment SDK's batchdispatcher module, which no registry serves here.
package com.stripe.batchdispatcher

/** A FIFO of items waiting to be dispatched. */
interface Collector<T> {
    fun collect(item: T)

    /** Up to [max] items from the head, left in place. */
    fun peek(max: Int): List<T>

    /** Drops [count] items from the head. */
    fun remove(count: Int)
}
