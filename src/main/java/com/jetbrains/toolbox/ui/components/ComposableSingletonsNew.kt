package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable

/**
 * Emits no content, so it can fill a composable slot that should render nothing.
 */
@JvmField
val emptyNewIndicatorContent: @Composable () -> Unit =  @Composable {
}
