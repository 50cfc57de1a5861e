@file:JvmName("ComposeModalDialogManagerKt")

package com.jetbrains.toolbox.ex.compose

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Give access to [ComposeModalDialogManager] to all compose components.
 */
val LocalModalDialogManager: ProvidableCompositionLocal<ComposeModalDialogManager> =
    compositionLocalOf<ComposeModalDialogManager> {
        // Reading this without a provider above it in the composition throws.
        error("No LocalModalDialogManager provided")
    }
