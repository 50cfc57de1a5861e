package com.jetbrains.toolbox.common.logging

import org.tinylog.kotlin.Logger

/**
 * Log lines that a remote agent writes in a fixed shape, `[LEVEL] class: message`, logged again here under the
 * prefix of the environment they came from.
 */
object StructuredLogging {
    private val structuredLine = Regex("""\[(TRACE|DEBUG|INFO|WARN|ERROR)] (\S+): (.*)""", RegexOption.DOT_MATCHES_ALL)

    fun getLogMessagePrefix(environmentId: String, className: String): String = "[$environmentId] $className:"

    /** Logs [line] at its own level when it has the structured shape; false when it has not. */
    fun tryLogFromStructuredLoggingOutput(line: String, environmentId: String): Boolean {
        val (level, className, message) = structuredLine.matchEntire(line)?.destructured ?: return false
        val text = "${getLogMessagePrefix(environmentId, className)} $message"
        when (level) {
            "TRACE" -> Logger.trace(text)
            "DEBUG" -> Logger.debug(text)
            "INFO" -> Logger.info(text)
            "WARN" -> Logger.warn(text)
            else -> Logger.error(text)
        }
        return true
    }
}
