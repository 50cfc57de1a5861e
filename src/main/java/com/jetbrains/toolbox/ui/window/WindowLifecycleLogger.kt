/*
 * Attaches an AWT listener to the scope's window that logs its opening, with the elapsed
 * milliseconds since startTime, and its closing.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.window.WindowScope

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

import kotlinx.coroutines.CoroutineScope

import org.tinylog.kotlin.Logger

internal class WindowLifecycleLogger(
    private val containerScope: WindowScope,
    private val windowInfo: WindowInfo,
    private val startTime: Long,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        containerScope.window.addWindowListener(object : WindowAdapter() {
            override fun windowOpened(e: WindowEvent?) {
                // Elapsed time is measured at the open event against the constructor's startTime.
                // For example, startTime 1000 and an open at 1250 log 250ms.
                Logger.debug(
                    "Window ${windowInfo.title} has opened in ${System.currentTimeMillis() - startTime}ms"
                )
            }

            override fun windowClosed(e: WindowEvent?) {
                Logger.debug("Window ${windowInfo.title} has closed")
            }
        })
    }

}
