// Stand-in for the payment SDK's batchdispatcher module, which no registry serves here.
package com.stripe.batchdispatcher.collectors

import com.squareup.tape2.ObjectQueue
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.stripe.jvmcore.clientlogger.observabilitydata.WireLogger
import com.stripe.monitorlogsystem.MonitorLogSystem
import com.stripe.monitorlogsystem.ProtobufType
import java.io.IOException
import java.io.OutputStream

/** Turns queue entries into Wire messages and back; an unreadable entry becomes [default]. */
class QueueFileProtoSerializer<M : Message<M, *>>(
    private val adapter: ProtoAdapter<M>,
    private val default: M,
    private val wireLogger: WireLogger,
    private val monitorLogSystem: MonitorLogSystem,
    private val type: ProtobufType
) : ObjectQueue.Converter<M> {
    override fun from(source: ByteArray): M = try {
        adapter.decode(source)
    } catch (e: IOException) {
        wireLogger.error("unreadable $type entry", e)
        monitorLogSystem.failed(type, e)
        default
    }

    override fun toStream(value: M, sink: OutputStream) {
        wireLogger.log(value)
        adapter.encode(sink, value)
    }
}
