package com.jetbrains.toolbox.ui.actions

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * No default value: reading this without a provider throws.
 */
internal val LocalDirectShortcutResolver = staticCompositionLocalOf<DirectShortcutResolver> {
    error("LocalDirectShortcutResolver not provided")
}

// The names callers import for these locals
internal val localDirectShortcutResolver get() = LocalDirectShortcutResolver
