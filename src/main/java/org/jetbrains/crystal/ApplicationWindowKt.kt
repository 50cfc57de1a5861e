@file:JvmName("ApplicationWindowKt")

package org.jetbrains.crystal

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * This has no default value, so reading it without a provider throws IllegalStateException.
 */
val LocalApplicationWindow: ProvidableCompositionLocal<ApplicationWindow> =
    compositionLocalOf { error("CompositionLocal LocalApplicationWindow not present") }
