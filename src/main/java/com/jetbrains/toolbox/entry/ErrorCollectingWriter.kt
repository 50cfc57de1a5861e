/*
 * Collects error-level log entries from a fixed set of classes into a bounded channel of
 * ExceptionData. tinylog calls write for each entry sent to this writer. findErrorQueue finds the
 * one configured instance through the logging provider and hands out its channel.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.app.logger.LoggedError
import com.jetbrains.toolbox.common.ToolboxLoggingProvider
import com.jetbrains.toolbox.ea.ExceptionData
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import org.tinylog.Level
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.provider.ProviderRegistry
import org.tinylog.writers.Writer

class ErrorCollectingWriter(config: Map<String, String>) : Writer {

    public companion object {
        // Only errors logged by these classes are collected
        private val allowedClasses = setOf(
            "com.jetbrains.app.daemon.client.DaemonClientImpl",
            "com.jetbrains.toolbox.ea.CoroutineExceptionReporter",
            "com.jetbrains.toolbox.ui.window.ComposeWindowsService"
        )

        /**
         * Returns null when the provider is not a ToolboxLoggingProvider, or when zero or several
         * ErrorCollectingWriters are set up for error level.
         */
        fun findErrorQueue(): ReceiveChannel<ExceptionData>? {
            val loggingProvider = ProviderRegistry.getLoggingProvider()
            val writer = (loggingProvider as? ToolboxLoggingProvider)
                ?.getConfiguredWritersForDefaultTagAndErrorLevel(0, Level.ERROR)
                ?.filterIsInstance<ErrorCollectingWriter>()
                ?.singleOrNull()

            return writer?.queue
        }
    }

    /**
     * Holds at most 64 items and drops the oldest when full, so a slow or missing consumer loses
     * old errors instead of holding up logging.
     */
    private val queue = Channel<ExceptionData>(capacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    override fun write(logEntry: LogEntry) {
        if (logEntry.level != Level.ERROR) {
            return
        }

        if (allowedClasses.contains(logEntry.className).not()) {
            return
        }

        val message = logEntry.message
        val exception = logEntry.exception

        if (message == null && exception == null) {
            return
        }
        // A LoggedError exception is passed on unchanged; otherwise the message and exception are
        // wrapped, and either one may be null.
        val loggedError = if (exception is LoggedError) {
            exception
        } else {
            LoggedError(message, exception)
        }

        queue.trySend(ExceptionData(loggedError))
    }

    override fun flush() {}

    /**
     * Closing the channel ends iteration for whoever consumes it through findErrorQueue.
     */
    override fun close() {
        queue.close()
    }

    override fun getRequiredLogEntryValues(): Collection<LogEntryValue> = listOf(LogEntryValue.LEVEL, LogEntryValue.MESSAGE, LogEntryValue.EXCEPTION)
}
