/*
 * Holds one replaceable composable for a window header as Compose state, so readers of content or
 * hasAnyContent recompose when it changes. A composable installs its lambda through updateContent
 * while it stays in the composition, and content falls back to an empty default when none is set.
 */
package com.jetbrains.app.desktop.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class WindowHeaderContentManager {

    @Composable
    fun updateContent(newContent: @Composable () -> Unit) {
        // Keyed on Unit, so only the lambda from the first composition is stored; later
        // recompositions passing a different lambda leave it unchanged.
        LaunchedEffect(Unit) {
            contentImpl = newContent
        }
        DisposableEffect(Unit) {
            onDispose {
                // One slot is shared, so a later caller replaces the lambda and any caller's
                // disposal resets it to null.
                contentImpl = null
            }
        }
    }

    val hasAnyContent: Boolean
        get() = contentImpl != null || defaultContent !== EMPTY
    val content: @Composable () -> Unit
        get() = contentImpl ?: defaultContent

    private val defaultContent: @Composable () -> Unit by mutableStateOf(EMPTY)

    private var contentImpl: (@Composable () -> Unit)? by mutableStateOf(null)

    companion object {
        private val EMPTY: @Composable () -> Unit = {}
    }
}

internal val LocalWindowHeaderContentManager = compositionLocalOf<WindowHeaderContentManager> {
    error("No WindowHeaderContentManager provided")
}

internal object EmptyWindowHeaderContent {
    private val content: @Composable () -> Unit = {
    }

    internal fun getContent(): @Composable () -> Unit {
        return content
    }
}
