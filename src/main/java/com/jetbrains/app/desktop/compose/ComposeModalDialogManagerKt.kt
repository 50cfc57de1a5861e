package com.jetbrains.app.desktop.compose

import androidx.compose.runtime.compositionLocalOf

/**
 * There is no default value, so reading this without a provider throws.
 */
val LocalModalDialogManager = compositionLocalOf<ComposeModalDialogManager> {
    error("No LocalModalDialogManager provided")
}
