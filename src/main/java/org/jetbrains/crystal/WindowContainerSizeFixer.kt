package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.jetbrains.app.desktop.compose.LocalWindowDescriptor
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

/**
 * Lays the window's container out again whenever the window is resized, so that the content
 * always fills the window's new size.
 */
@Composable
fun WindowContainerSizeFixer() {
    val window = LocalWindowDescriptor.current.window
    DisposableEffect(window) {
        val listener = object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                window.validate()
            }
        }
        window.addComponentListener(listener)
        onDispose { window.removeComponentListener(listener) }
    }
}
