package com.jetbrains.app.logger

/** How much a log message matters. */
enum class Level { TRACE, DEBUG, INFO, WARN, ERROR }

/** One log record. */
class LogMessage(val level: Level, val message: String?, val cause: Throwable? = null, val tag: String? = null)

/** Where the app libraries log; the companion writes to the program's log. */
interface Logger {
    fun log(message: LogMessage)

    companion object : Logger {
        override fun log(message: LogMessage) {
            val log = org.tinylog.kotlin.Logger.tag(message.tag)
            val text = message.message ?: ""
            val cause = message.cause
            when (message.level) {
                Level.TRACE -> if (cause == null) log.trace(text) else log.trace(cause, text)
                Level.DEBUG -> if (cause == null) log.debug(text) else log.debug(cause, text)
                Level.INFO -> if (cause == null) log.info(text) else log.info(cause, text)
                Level.WARN -> if (cause == null) log.warn(text) else log.warn(cause, text)
                Level.ERROR -> if (cause == null) log.error(text) else log.error(cause, text)
            }
        }
    }
}

/** An error that was already logged; its message may leave the machine in reports only when [sanitized]. */
class LoggedError(message: String?, cause: Throwable?, val sanitized: Boolean = false) : Exception(message, cause)

private class TaggedLogger(private val delegate: Logger, private val tag: String) : Logger {
    override fun log(message: LogMessage) = delegate.log(LogMessage(message.level, message.message, message.cause, message.tag ?: tag))
}

/** This logger with every message tagged [tag]. */
fun Logger.tag(tag: String): Logger = TaggedLogger(this, tag)

fun Logger.trace(message: String) = log(LogMessage(Level.TRACE, message))
fun Logger.debug(message: String, cause: Throwable? = null) = log(LogMessage(Level.DEBUG, message, cause))
fun Logger.info(message: String, cause: Throwable? = null) = log(LogMessage(Level.INFO, message, cause))
fun Logger.warn(message: String, cause: Throwable? = null) = log(LogMessage(Level.WARN, message, cause))
fun Logger.error(message: String, cause: Throwable? = null) = log(LogMessage(Level.ERROR, message, cause))

/** Logs a warning to [logger]. */
fun warn(logger: Logger, message: String) = logger.warn(message)
