/*
 * Keeps one shared empty composable lambda in an object for callers to reuse.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$CourseCatalogFilterKt` {
  // Content that renders nothing
  internal val `lambda$-1075474697`: @Composable () -> Unit =
    {
    }
}
