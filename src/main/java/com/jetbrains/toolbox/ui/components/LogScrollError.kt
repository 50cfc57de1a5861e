/*
 * Logs the given exception at debug level through tinylog's Logger.
 */
package com.jetbrains.toolbox.ui.components

import org.tinylog.kotlin.Logger

internal fun logScrollError(e: java.lang.Exception) {
  Logger.debug(e)
}
