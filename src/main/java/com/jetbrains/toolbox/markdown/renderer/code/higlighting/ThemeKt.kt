@file:JvmName("ThemeKt")

package com.jetbrains.toolbox.markdown.renderer.code.higlighting

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * There is no default, so reading it without a provider throws.
 */
val LocalTheme: ProvidableCompositionLocal<Theme> = compositionLocalOf { error("No LocalTheme provided") }
