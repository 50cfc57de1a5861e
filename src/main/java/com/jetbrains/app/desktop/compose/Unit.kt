package com.jetbrains.app.desktop.compose

import androidx.compose.ui.unit.dp

// One layout unit is 8 dp.
val Int.unit get() = (this * 8).dp

/**
 * Fractions are kept, so 1.5.unit is 12 dp.
 */
val Double.unit get() = (this * 8).dp
