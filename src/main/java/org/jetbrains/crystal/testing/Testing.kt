package org.jetbrains.crystal.testing

import androidx.compose.runtime.compositionLocalOf

/**
 * True when the UI runs under a test: waits meant for the eye (animations, sampling) are skipped.
 */
val LocalTestingEnvironment = compositionLocalOf { false }
