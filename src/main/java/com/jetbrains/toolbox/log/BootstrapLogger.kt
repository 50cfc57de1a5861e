package com.jetbrains.toolbox.log

import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.ApplicationStartInfo
import okio.Path
import org.tinylog.Level
import org.tinylog.core.TinylogLoggingProvider
import org.tinylog.provider.ProviderRegistry
import org.tinylog.writers.Writer

/**
 * Logs the start before tinylog is configured: entries are kept in memory (and echoed to stderr
 * with --trace) until [startLoggingWithTinyLog] picks the log file for the instance's flavor, then
 * they are replayed into tinylog and later entries go straight there.
 */
abstract class BootstrapLogger(private val startInfo: ApplicationStartInfo) {
    private class Entry(val level: Level, val throwable: Throwable?, val message: String)

    private val earlyEntries = mutableListOf<Entry>()
    private var started = false
    private var level = "info"

    /** The level used when neither --trace nor --debug is given. */
    val defaultLogLevel: String
        get() = level

    fun setDefaultLogLevel(logLevel: String) {
        level = logLevel
    }

    /** The tinylog writers that [configureTinyLog] sets up. */
    abstract fun getExpectedWriters(): List<Class<out Writer>>

    /** Sets the tinylog configuration and returns the log file pattern. */
    abstract fun configureTinyLog(appFlavor: AppFlavor): Path

    /** Only the first call configures tinylog; tinylog cannot be reconfigured once it logs. */
    @Synchronized
    fun startLoggingWithTinyLog(appFlavor: AppFlavor) {
        if (started) return
        started = true
        val logFile = configureTinyLog(appFlavor)
        earlyEntries.forEach { write(it) }
        earlyEntries.clear()
        write(Entry(Level.INFO, null, "Logging ($appFlavor) to $logFile"))
        val provider = ProviderRegistry.getLoggingProvider()
        if (provider is TinylogLoggingProvider) {
            val actual = provider.writers.map { it::class.java }.toSet()
            val missing = getExpectedWriters().filter { it !in actual }
            if (missing.isNotEmpty()) write(Entry(Level.WARN, null, "Log writers not started: $missing"))
        }
    }

    fun info(message: String) = log(Level.INFO, null, message)
    fun warn(message: String) = log(Level.WARN, null, message)
    fun warn(throwable: Throwable, message: String) = log(Level.WARN, throwable, message)
    fun warn(message: String, throwable: Throwable) = log(Level.WARN, throwable, message)
    fun error(message: String) = log(Level.ERROR, null, message)
    fun error(throwable: Throwable, message: String) = log(Level.ERROR, throwable, message)
    fun error(message: String, throwable: Throwable) = log(Level.ERROR, throwable, message)

    @Synchronized
    private fun log(level: Level, throwable: Throwable?, message: String) {
        val entry = Entry(level, throwable, message)
        if (started) {
            write(entry)
            return
        }
        earlyEntries += entry
        if (startInfo.isTrace) {
            System.err.println("$level $message")
            throwable?.printStackTrace()
        }
    }

    private fun write(entry: Entry) {
        // The Java API takes a null throwable
        when (entry.level) {
            Level.ERROR -> org.tinylog.Logger.error(entry.throwable, entry.message)
            Level.WARN -> org.tinylog.Logger.warn(entry.throwable, entry.message)
            else -> org.tinylog.Logger.info(entry.throwable, entry.message)
        }
    }
}
