package com.jetbrains.toolbox.ex.compose

import androidx.compose.ui.unit.dp

/**
 * Function which relates a DPI-aware unit to a [Int].
 */
val Int.unit get() = (this * 8).dp

/**
 * Function which relates a DPI-aware unit to a [Double].
 */
val Double.unit get() = (this * 8).dp

/**
 * Function which relates a DPI-aware unit to a [Float].
 */
val Float.unit get() = (this * 8).dp
