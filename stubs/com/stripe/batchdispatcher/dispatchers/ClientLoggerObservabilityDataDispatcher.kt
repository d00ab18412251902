// Stand-in for the payment SDK's batchdispatcher module, which no registry serves here.
package com.stripe.batchdispatcher.dispatchers

import com.stripe.batchdispatcher.Dispatcher
import com.stripe.crpcclient.api.KmpClientLoggerApi
import com.stripe.jvmcore.clientlogger.toResult
import com.stripe.monitorlogsystem.LoggingFramework
import com.stripe.monitorlogsystem.MonitorLogSystem
import com.stripe.network.IsNetworkAvailableProvider
import com.stripe.proto.terminal.clientlogger.pub.message.observability_schema.ObservabilityData
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/** Sends a batch to the client-logger API on [io] while the network is up; reports each outcome. */
class ClientLoggerObservabilityDataDispatcher(
    private val io: CoroutineDispatcher,
    private val api: Lazy<KmpClientLoggerApi>,
    private val networkProvider: IsNetworkAvailableProvider,
    private val monitorLogSystem: MonitorLogSystem,
    private val loggingFramework: LoggingFramework
) : Dispatcher<ObservabilityData> {
    override suspend fun dispatch(batch: List<ObservabilityData>): Dispatcher.Result {
        val result = if (networkProvider.isNetworkAvailable()) {
            withContext(io) { api.value.sendObservabilityData(batch) }.toResult()
        } else {
            Dispatcher.Result.Retry(Dispatcher.Result.RetryReason.NO_NETWORK)
        }
        monitorLogSystem.dispatched(loggingFramework, batch.size, result == Dispatcher.Result.Success)
        return result
    }
}
