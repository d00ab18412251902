// Stand-in for the payment SDK's crpcclient module, which no registry serves here.
package com.stripe.crpcclient

/** The outcome of one RPC: the answer, an error the server reports, or a failed call. */
sealed class CrpcResponse<out M> {
    data class Success<out M>(val response: M) : CrpcResponse<M>()

    data class ApplicationError(val message: String) : CrpcResponse<Nothing>()

    data class RpcError(val cause: Throwable) : CrpcResponse<Nothing>()
}
