/*
 * Turns a cRPC response into a batch dispatcher result: a Success maps to Success, and
 * ApplicationError or RpcError maps to Retry with the matching reason.
 */
package com.stripe.jvmcore.clientlogger

import com.squareup.wire.Message
import com.stripe.batchdispatcher.Dispatcher
import com.stripe.crpcclient.CrpcResponse

fun <M : Message<M, *>> CrpcResponse<M>.toResult(): Dispatcher.Result = when (this) {
    is CrpcResponse.Success -> Dispatcher.Result.Success
    is CrpcResponse.ApplicationError -> Dispatcher.Result.Retry(
        Dispatcher.Result.RetryReason.APPLICATION_ERROR
    )
    is CrpcResponse.RpcError -> Dispatcher.Result.Retry(
        Dispatcher.Result.RetryReason.RPC_ERROR
    )
}
