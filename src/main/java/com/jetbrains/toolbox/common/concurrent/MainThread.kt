package com.jetbrains.toolbox.common.concurrent

import java.awt.EventQueue
import org.tinylog.kotlin.Logger

/**
 * Reports blocking work ([what], e.g. file access) done on the UI thread, where it freezes the windows. Only logs, so
 * a slip costs a warning rather than a failure.
 */
fun assertNotMainThread(what: String? = null) {
    if (EventQueue.isDispatchThread()) {
        Logger.warn(Throwable("Called on the UI thread")) { "Blocking call on the UI thread${what?.let { ": $it" } ?: ""}" }
    }
}
