/*
 * Checks toResult on each kind of CrpcResponse. A Success becomes Result.Success, an
 * ApplicationError becomes a Retry with APPLICATION_ERROR, and an RpcError becomes a Retry with
 * RPC_ERROR.
 */
package com.stripe.jvmcore.clientlogger

import com.stripe.batchdispatcher.Dispatcher.Result
import com.stripe.crpcclient.CrpcResponse
import com.stripe.proto.terminal.clientlogger.pub.message.observability_schema.ObservabilityData
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Test

class ResultKtxTest {
    /**
     * Fixes the type parameter, so each response below is typed as a CrpcResponse of
     * ObservabilityData.
     */
    private fun result(response: CrpcResponse<ObservabilityData>) = response.toResult()

    @Test
    fun successPassesAndErrorsRetryWithTheirReason() {
        assertEquals(Result.Success, result(CrpcResponse.Success(ObservabilityData())))
        assertEquals(Result.Retry(Result.RetryReason.APPLICATION_ERROR), result(CrpcResponse.ApplicationError("denied")))
        assertEquals(Result.Retry(Result.RetryReason.RPC_ERROR), result(CrpcResponse.RpcError(IOException("down"))))
    }
}
