// Stand-in for the payment SDK's monitorlogsystem module, which no registry serves here.
package com.stripe.monitorlogsystem

/** Watches the logging pipeline itself. */
interface MonitorLogSystem {
    fun dispatched(framework: LoggingFramework, count: Int, success: Boolean)

    fun failed(type: ProtobufType, error: Throwable)
}

enum class LoggingFramework { TAPE, SQLITE }

enum class ProtobufType { OBSERVABILITY_DATA }
