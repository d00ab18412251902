package com.stripe.jvmcore.clientlogger.observabilitydata

import com.squareup.wire.Message
import com.stripe.logwriter.LogWriter

/** Writes Wire messages, and failures to read them, to the LogWriter under one tag. */
class WireLogger(private val logWriter: LogWriter, private val tag: String) {
    fun log(message: Message<*, *>) = logWriter.write(tag, message.toString(), null)

    fun error(text: String, error: Throwable) = logWriter.write(tag, text, error)
}
