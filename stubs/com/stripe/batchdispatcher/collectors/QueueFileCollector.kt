// Stand-in for the payment SDK's batchdispatcher module, which no registry serves here.
package com.stripe.batchdispatcher.collectors

import com.squareup.tape2.ObjectQueue
import com.squareup.tape2.QueueFile
import com.squareup.wire.Message
import com.stripe.batchdispatcher.Collector
import com.stripe.loggingmodels.LoggerExceptionListener
import com.stripe.logwriter.LogWriter
import com.stripe.monitorlogsystem.MonitorLogSystem
import com.stripe.monitorlogsystem.ProtobufType
import dagger.Lazy
import java.io.File
import java.io.IOException

/** A Collector kept in a Tape queue file, opened on first use; file errors are reported, not thrown. */
class QueueFileCollector<M : Message<M, *>>(
    private val serializer: QueueFileProtoSerializer<M>,
    private val file: Lazy<File>,
    private val loggerExceptionListener: LoggerExceptionListener,
    private val logWriter: LogWriter,
    private val monitorLogSystem: MonitorLogSystem,
    private val type: ProtobufType
) : Collector<M> {
    private val queue by lazy { ObjectQueue.create(QueueFile.Builder(file.get()).build(), serializer) }

    override fun collect(item: M) = guarded(Unit) { queue.add(item) }

    override fun peek(max: Int): List<M> = guarded(emptyList()) { queue.peek(max) }

    override fun remove(count: Int) = guarded(Unit) { queue.remove(count) }

    @Synchronized
    private fun <R> guarded(fallback: R, block: () -> R): R = try {
        block()
    } catch (e: IOException) {
        logWriter.write("QueueFileCollector", "$type queue file failed", e)
        loggerExceptionListener.onException(e)
        monitorLogSystem.failed(type, e)
        fallback
    }
}
