package com.jetbrains.toolbox.ex.compose

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowScope
import java.awt.Window

/**
 * A wrapper for [WindowScope] that exposes the state of the associated window (e.g., focus, visibility)
 * and provides access to the native [Window] instance via [window].
 */
interface WindowDescriptor : WindowScope {
    /**
     * Indicates whether the window is currently focused.
     */
    val isFocused: Boolean

    /**
     * Returns the native [Window] instance associated with this descriptor.
     */
    override val window: Window

    /**
     * Gets or sets whether the window is visible.
     */
    var isVisible: Boolean

    /**
     * The current position of the window on the screen.
     */
    val position: WindowPosition

    /**
     * The current size of the window.
     */
    val size: DpSize

    /**
     * Requests the window hosting this descriptor to close.
     */
    fun close()
}

/**
 * No default is given. Reading this outside a provider throws.
 */
val LocalWindowDescriptor: ProvidableCompositionLocal<WindowDescriptor> =
    compositionLocalOf<WindowDescriptor> {
        error("No Window Descriptor provided")
    }
