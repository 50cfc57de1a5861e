/*
 * Closes the window events monitor when Compose disposes the effect; with a null monitor, disposal
 * does nothing.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.DisposableEffectResult

import com.jetbrains.toolbox.macos.WindowEventsMonitor

class WindowEventsMonitorDisposable(
    private val monitor: WindowEventsMonitor?,
) : DisposableEffectResult {

    override fun dispose() {
        monitor?.close()
    }

}
