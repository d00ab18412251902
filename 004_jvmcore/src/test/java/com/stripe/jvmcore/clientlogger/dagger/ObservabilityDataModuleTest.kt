/*
 * Builds the Tape-backed observability pipeline from ObservabilityDataModule's providers, using a
 * fake client-logger API and a monitor that prints, then runs two dispatches. Collected messages
 * go into a queue file under a temporary folder. While the fake server fails, a dispatch leaves
 * the batch queued; once the server answers, the batch reaches it and the queue empties. The
 * scheduler runs each task at once inside runBlocking, so each dispatchBatch has finished before
 * the assertions that follow it.
 */
package com.stripe.jvmcore.clientlogger.dagger

import com.squareup.wire.AnyMessage
import com.stripe.batchdispatcher.Scheduler
import com.stripe.crpcclient.CrpcResponse
import com.stripe.crpcclient.api.KmpClientLoggerApi
import com.stripe.logwriter.LogWriter
import com.stripe.monitorlogsystem.LoggingFramework
import com.stripe.monitorlogsystem.MonitorLogSystem
import com.stripe.monitorlogsystem.ProtobufType
import com.stripe.proto.terminal.clientlogger.pub.message.observability_schema.ObservabilityData
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The README example: the pipeline as the module's providers build it. */
class ObservabilityDataModuleTest {
    @get:Rule
    val filesDir = TemporaryFolder()

    /**
     * The fake API reads this on every call, so setting it between the two dispatches changes
     * their outcome.
     */
    private var serverUp = false
    private val received = mutableListOf<ObservabilityData>()
    private val api = object : KmpClientLoggerApi { // plays the client-logger server
        override suspend fun sendObservabilityData(events: List<ObservabilityData>) =
            if (serverUp) CrpcResponse.Success(AnyMessage("ack")).also { received += events }
            else CrpcResponse.RpcError(IOException("server down"))
    }
    private val monitor = object : MonitorLogSystem {
        override fun dispatched(framework: LoggingFramework, count: Int, success: Boolean) =
            println("$framework dispatched $count, success=$success")
        override fun failed(type: ProtobufType, error: Throwable) = println("$type failed: $error")
    }

    @Test
    fun batchStaysQueuedOnRetryAndLeavesOnSuccess() {
        val log = LogWriter { tag, message, error -> println("$tag: $message ${error ?: ""}") }
        val module = ObservabilityDataModule()
        val collector = module.provideClientLoggerObservabilityDataCollector(
            log, { filesDir.root }, { it.printStackTrace() }, monitor)
        val dispatcher = module.providesTapeObservabilityDataDispatcher({ api }, Dispatchers.IO, { true }, monitor)
        val batchDispatcher = module.provideBatchDispatcher(
            log, collector, dispatcher, Scheduler { task -> runBlocking { task() } })
        val messages = listOf(ObservabilityData("reader connected"), ObservabilityData("payment collected"))
        messages.forEach(collector::collect)

        // Only a Success removes items from the collector, so after this retry peek(10) still
        // returns both messages in the order they were collected.
        batchDispatcher.dispatchBatch() // server down: Retry
        assertEquals(messages, collector.peek(10))
        // The collector's queue file lies in the folder handed to the module as the files
        // directory.
        assertTrue(File(filesDir.root, "observabilitydata_wire").exists())

        serverUp = true
        batchDispatcher.dispatchBatch()
        assertEquals(messages, received)
        assertEquals(emptyList<ObservabilityData>(), collector.peek(10))
    }
}
