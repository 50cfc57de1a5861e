package com.jetbrains.app.desktop.compose

import androidx.compose.runtime.compositionLocalOf

/**
 * There is no default value, so reading this outside a providing window throws.
 */
val LocalWindowDescriptor = compositionLocalOf<WindowDescriptor> { error("No Window Descriptor provided") }
