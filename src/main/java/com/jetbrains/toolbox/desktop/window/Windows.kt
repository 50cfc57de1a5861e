package com.jetbrains.toolbox.desktop.window

import com.jetbrains.JBR
import com.jetbrains.WindowDecorations
import com.jetbrains.app.os.Os
import java.awt.Dialog
import java.awt.Frame
import java.awt.Window
import kotlinx.serialization.Serializable

/**
 * Names one of the program's windows; windows with the same name are the same window.
 */
@Serializable
data class WindowId(val name: String)

/**
 * Decides who handles the pointer over a custom window header: the native title bar (dragging,
 * double-click to maximize) or the UI drawn in it.
 */
interface NativeWindowHeaderBridge {
    /** The header's height, in dp. */
    val height: Float

    /** The room the system's window controls take at the header's left and right ends, in dp. */
    val leftInset: Float
    val rightInset: Float

    fun forwardPointerEventsToNative()
    fun interceptPointerEventsLocally()
}

/**
 * A bridge that switches this title bar's hit test.
 */
fun WindowDecorations.CustomTitleBar.toHeaderBridge(): NativeWindowHeaderBridge = object : NativeWindowHeaderBridge {
    override val height: Float get() = this@toHeaderBridge.height
    override val leftInset: Float get() = this@toHeaderBridge.leftInset
    override val rightInset: Float get() = this@toHeaderBridge.rightInset
    override fun forwardPointerEventsToNative() = forceHitTest(false)
    override fun interceptPointerEventsLocally() = forceHitTest(true)
}

/**
 * Whether the running JVM can draw the program's own window headers.
 */
fun isCustomDecorationsSupported(): Boolean = JBR.isAvailable() && JBR.isWindowDecorationsSupported()

/**
 * Puts [titleBar] on [window] in place of the system's title bar.
 */
fun setCustomDecorations(window: Window, titleBar: WindowDecorations.CustomTitleBar) {
    val decorations = JBR.getWindowDecorations()
    when (window) {
        is Frame -> decorations.setCustomTitleBar(window, titleBar)
        is Dialog -> decorations.setCustomTitleBar(window, titleBar)
    }
}

/**
 * Rounds the corners of an undecorated [window] where the JVM supports it.
 */
fun setRoundedCorners(window: Window) {
    if (JBR.isAvailable() && JBR.isRoundedCornersManagerSupported()) {
        JBR.getRoundedCornersManager().setRoundedCorners(window, if (Os.isMac()) 10f else "full")
    }
}
