// Stand-in for the payment SDK's loggingmodels module, which no registry serves here.
package com.stripe.loggingmodels

/** Told of exceptions inside the logging pipeline. */
fun interface LoggerExceptionListener {
    fun onException(e: Throwable)
}
