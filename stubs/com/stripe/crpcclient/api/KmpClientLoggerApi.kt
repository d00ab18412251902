// Stand-in for the payment SDK's crpcclient module, which no registry serves here.
package com.stripe.crpcclient.api

import com.squareup.wire.AnyMessage
import com.stripe.crpcclient.CrpcResponse
import com.stripe.proto.terminal.clientlogger.pub.message.observability_schema.ObservabilityData

/** The client-logger service; the SDK's caller provides it. */
interface KmpClientLoggerApi {
    suspend fun sendObservabilityData(events: List<ObservabilityData>): CrpcResponse<AnyMessage>
}
