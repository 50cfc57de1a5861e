/*
 * Installs a native click-outside monitor on a window and removes it on close. install resolves
 * the native window pointer, wraps the caller's lambda in a ClickOutsideCallback, and passes both
 * to the interop library. The returned monitor pointer and the callback are kept together in the
 * instance. Any failure during install produces null instead of an exception. close hands the
 * stored pointer back to removeClickOutsideMonitor and logs any error.
 */
package com.jetbrains.toolbox.macos

import com.jetbrains.toolbox.platform.os.mac.interop.ID
import com.sun.jna.Pointer
import java.awt.Window
import org.tinylog.kotlin.Logger

class WindowEventsMonitor private constructor(
    private val monitor: Pointer,
    // Held so the callback stays referenced while the native monitor is installed
    @Suppress("unused") private val callback: ClickOutsideCallback
) :
    AutoCloseable {
    companion object {
        fun install(
            window: Window,
            onClickOutside: () -> Unit
        ): WindowEventsMonitor? {
            Logger.info { "Installing windows events monitor" }
            // The outer try turns any throwable from the pointer lookup or the native install into
            // a null result.
            return try {
                val windowPtr = macosWindowPtr(window)
                if (windowPtr == ID.NIL) {
                    Logger.warn("Cannot install window events monitor: failed to get native window pointer")
                    return null
                }

                // Exceptions from onClickOutside are caught and logged here, so they do not
                // propagate out of the callback into the native caller.
                val callback = ClickOutsideCallback {
                    try {
                        onClickOutside()
                    } catch (t: Throwable) {
                        Logger.warn(t, "Error in click outside callback")
                    }
                }

                val monitorPtr = MacosInteropLibrary.getInstance().installClickOutsideMonitor(windowPtr, callback)
                if (monitorPtr == null) {
                    Logger.warn("Cannot install window events monitor: native call returned null")
                    return null
                }

                Logger.debug("Installed window events monitor for window")
                WindowEventsMonitor(monitorPtr, callback)
            } catch (t: Throwable) {
                Logger.error(t, "Failed to install window events monitor")
                null
            }
        }
    }

    override fun close() {
        Logger.info { "Removing windows events monitor" }
        // Removal errors are logged rather than rethrown, so closing a monitor whose removal fails
        // still returns normally.
        try {
            MacosInteropLibrary.getInstance().removeClickOutsideMonitor(monitor)
            Logger.debug("Removed window events monitor")
        } catch (t: Throwable) {
            Logger.error(t, "Failed to remove window events monitor")
        }
    }
}
