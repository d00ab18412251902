/*
 * Provides the Dagger bindings that buffer and upload ObservabilityData messages. Two singleton
 * dispatchers are bound under the Tape and SqlDelight qualifiers. They are built the same way and
 * differ only in the LoggingFramework tag they report to MonitorLogSystem. The Tape collector
 * writes messages to a queue file in the application files directory. The Tape BatchDispatcher
 * then joins that collector with the Tape dispatcher and the ClientLogger scheduler. This module
 * builds a collector and batch dispatcher only for the Tape path.
 */
package com.stripe.jvmcore.clientlogger.dagger

import com.stripe.batchdispatcher.BatchDispatcher
import com.stripe.batchdispatcher.Collector
import com.stripe.batchdispatcher.Dispatcher
import com.stripe.batchdispatcher.Scheduler
import com.stripe.batchdispatcher.collectors.QueueFileCollector
import com.stripe.batchdispatcher.collectors.QueueFileProtoSerializer
import com.stripe.batchdispatcher.dispatchers.ClientLoggerObservabilityDataDispatcher
import com.stripe.crpcclient.api.KmpClientLoggerApi
import com.stripe.jvmcore.clientlogger.observabilitydata.WireLogger
import com.stripe.jvmcore.dagger.ClientLogger
import com.stripe.jvmcore.dagger.ForApplication
import com.stripe.jvmcore.dagger.IO
import com.stripe.jvmcore.dagger.IsNetworkAvailable
import com.stripe.jvmcore.dagger.SqlDelight
import com.stripe.jvmcore.dagger.Tape
import com.stripe.jvmcore.dagger.lazilyMap
import com.stripe.loggingmodels.LoggerExceptionListener
import com.stripe.logwriter.LogWriter
import com.stripe.monitorlogsystem.LoggingFramework
import com.stripe.monitorlogsystem.MonitorLogSystem
import com.stripe.monitorlogsystem.ProtobufType
import com.stripe.network.IsNetworkAvailableProvider
import com.stripe.proto.terminal.clientlogger.pub.message.observability_schema.ObservabilityData
import dagger.Lazy
import dagger.Provides
import java.io.File
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher

/**
 * eventsFile names the queue file and is also passed to WireLogger, so two module instances given
 * different names keep separate files.
 */
@dagger.Module
class ObservabilityDataModule(private val eventsFile: String = "observabilitydata_wire") {

    /**
     * The synchronized Kotlin lazy adapts Dagger's Lazy to the form the dispatcher takes, so
     * api.get() runs only on first use, even if threads race.
     */
    @Tape
    @Provides
    @Singleton
    fun providesTapeObservabilityDataDispatcher(
        api: Lazy<KmpClientLoggerApi>,
        @IO io: CoroutineDispatcher,
        @IsNetworkAvailable isNetworkAvailable: Provider<Boolean>,
        monitorLogSystem: MonitorLogSystem
    ): Dispatcher<ObservabilityData> =
        ClientLoggerObservabilityDataDispatcher(
            io,
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) { api.get() },
            object :
                IsNetworkAvailableProvider {
                // Provider.get() runs on every check, so each call reads the current network state
                // instead of a value captured when the dispatcher was built.
                override fun isNetworkAvailable() = isNetworkAvailable.get()
            },
            monitorLogSystem,
            LoggingFramework.TAPE
        )

    /**
     * This matches the Tape dispatcher except for LoggingFramework.SQLITE, which lets monitoring
     * tell the two upload paths apart.
     */
    @SqlDelight
    @Provides
    @Singleton
    fun providesSqliteObservabilityDataDispatcher(
        api: Lazy<KmpClientLoggerApi>,
        @IO io: CoroutineDispatcher,
        @IsNetworkAvailable isNetworkAvailable: Provider<Boolean>,
        monitorLogSystem: MonitorLogSystem
    ): Dispatcher<ObservabilityData> =
        ClientLoggerObservabilityDataDispatcher(
            io,
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) { api.get() },
            object :
                IsNetworkAvailableProvider {
                // As with the Tape dispatcher, network availability is looked up on each call.
                override fun isNetworkAvailable() = isNetworkAvailable.get()
            },
            monitorLogSystem,
            LoggingFramework.SQLITE
        )

    /**
     * The queue file is filesDir's child named eventsFile; with the default name it is
     * observabilitydata_wire. The serializer and the collector report to MonitorLogSystem under
     * the same OBSERVABILITY_DATA type.
     */
    @Tape
    @Provides
    @Singleton
    fun provideClientLoggerObservabilityDataCollector(
        logWriter: LogWriter,
        @ForApplication filesDir: Lazy<File>,
        loggerExceptionListener: LoggerExceptionListener,
        monitorLogSystem: MonitorLogSystem
    ): Collector<ObservabilityData> =
        QueueFileCollector(
            QueueFileProtoSerializer(
                ObservabilityData.ADAPTER,
                ObservabilityData(),
                WireLogger(logWriter, eventsFile),
                monitorLogSystem,
                ProtobufType.OBSERVABILITY_DATA
            ),
            filesDir.lazilyMap { File(it, eventsFile) },
            loggerExceptionListener,
            logWriter,
            monitorLogSystem,
            ProtobufType.OBSERVABILITY_DATA
        )

    /**
     * The Tape qualifiers on both parameters pair the queue-file collector with the TAPE
     * dispatcher. Injecting the SqlDelight dispatcher here instead would report uploads under
     * SQLITE.
     */
    @Tape
    @Provides
    @Singleton
    fun provideBatchDispatcher(
        logWriter: LogWriter,
        @Tape collector: Collector<ObservabilityData>,
        @Tape dispatcher: Dispatcher<ObservabilityData>,
        @ClientLogger scheduler: Scheduler
    ) = BatchDispatcher(collector, dispatcher, scheduler, logWriter)
}
