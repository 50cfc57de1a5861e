package com.jetbrains.toolbox.entry

import org.koin.core.logger.Level
import org.koin.core.logger.Logger
import org.koin.core.logger.MESSAGE

/** Koin's own messages in the program's log; its debug chatter only at trace level. */
class KoinLogger : Logger(Level.INFO) {
  override fun display(level: Level, msg: MESSAGE) {
    when (level) {
      Level.DEBUG -> org.tinylog.kotlin.Logger.trace { msg }
      Level.INFO -> org.tinylog.kotlin.Logger.debug { msg }
      Level.WARNING -> org.tinylog.kotlin.Logger.warn { msg }
      Level.ERROR -> org.tinylog.kotlin.Logger.error { msg }
      else -> {}
    }
  }
}
