// Stand-in for the payment SDK's logwriter module, which no registry serves here.
package com.stripe.logwriter

/** Where the SDK writes its log lines. */
fun interface LogWriter {
    fun write(tag: String, message: String, error: Throwable?)
}
