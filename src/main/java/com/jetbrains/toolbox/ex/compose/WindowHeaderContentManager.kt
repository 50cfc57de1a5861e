package com.jetbrains.toolbox.ex.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the header content for a window; a composable can replace it for as long as that
 * composable stays in composition.
 */
class WindowHeaderContentManager {
    companion object {
        private val EMPTY: @Composable () -> Unit = {}
    }

    internal val defaultContent: @Composable () -> Unit by mutableStateOf(EMPTY)

    /**
     * Checks against the EMPTY instance itself, so any other lambda counts as content.
     */
    val hasAnyContent: Boolean
        get() = contentImpl != null || defaultContent != EMPTY

    private var contentImpl: (@Composable () -> Unit)? by mutableStateOf(null)

    val content: @Composable () -> Unit
        get() = contentImpl ?: defaultContent

    @Composable
    fun updateContent(newContent: @Composable () -> Unit) {
        // Keyed on Unit, so this runs once per entry into composition; a later different newContent
        // is not picked up.
        LaunchedEffect(Unit) {
            contentImpl = newContent
        }
        DisposableEffect(Unit) {
            onDispose {
                // Clears the override so content falls back to defaultContent.
                contentImpl = null
            }
        }
    }
}

/**
 * Reading this without a provider throws.
 */
val LocalWindowHeaderContentManager = compositionLocalOf<WindowHeaderContentManager> {
    error("No WindowHeaderContentManager provided")
}
