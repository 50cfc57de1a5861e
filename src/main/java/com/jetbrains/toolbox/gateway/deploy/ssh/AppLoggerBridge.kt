/*
 * Routes each app logger LogMessage to the tinylog call for its level, passing only the text
 * except at ERROR, where any attached cause is forwarded as well.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.app.logger.Level
import com.jetbrains.app.logger.LogMessage

/**
 * Forwards messages of the app logger API to tinylog.
 */
class AppLoggerBridge : com.jetbrains.app.logger.Logger {

    override fun log(message: LogMessage) {
        when (message.level) {
            Level.TRACE -> org.tinylog.kotlin.Logger.trace(message.message)
            Level.INFO -> org.tinylog.kotlin.Logger.info(message.message)
            Level.DEBUG -> org.tinylog.kotlin.Logger.debug(message.message)
            Level.WARN -> org.tinylog.kotlin.Logger.warn(message.message)
            Level.ERROR -> {
                val cause = message.cause
                val messageString = message.message
                // No cause logs the text alone, a cause without text logs the cause alone, and
                // otherwise both are logged together.
                when {
                    cause == null -> org.tinylog.kotlin.Logger.error(messageString)
                    messageString == null -> org.tinylog.kotlin.Logger.error(cause)
                    else -> org.tinylog.kotlin.Logger.error(cause, messageString)
                }
            }
        }
    }
}
