// Stand-in for the payment SDK's generated observability proto, which no registry serves here.
package com.stripe.proto.terminal.clientlogger.pub.message.observability_schema

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

/** One observability event (proto3); only its name is modelled. */
data class ObservabilityData(val event: String = "") :
    Message<ObservabilityData, Nothing>(ADAPTER, ByteString.EMPTY) {
    @Deprecated("Builders are not generated", level = DeprecationLevel.HIDDEN)
    override fun newBuilder(): Nothing = throw UnsupportedOperationException()

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ObservabilityData> = object : ProtoAdapter<ObservabilityData>(
            FieldEncoding.LENGTH_DELIMITED, ObservabilityData::class, null, Syntax.PROTO_3
        ) {
            override fun encodedSize(value: ObservabilityData) =
                if (value.event == "") 0 else STRING.encodedSizeWithTag(1, value.event)

            override fun encode(writer: ProtoWriter, value: ObservabilityData) {
                if (value.event != "") STRING.encodeWithTag(writer, 1, value.event)
            }

            override fun decode(reader: ProtoReader): ObservabilityData {
                var event = ""
                // Tags other than 1 are read and dropped here. Wire-generated classes keep such
                // fields as unknown fields and write them back when encoding.
                reader.forEachTag { if (it == 1) event = STRING.decode(reader) else reader.readUnknownField(it) }
                return ObservabilityData(event)
            }

            override fun redact(value: ObservabilityData) = value
        }
    }
}
