/*
 * Groups the accent, text and background theme colors of one status.
 */
package com.jetbrains.toolbox.ui.layout.components

import org.jetbrains.crystal.theme.ThemeColor

internal data class StatusColors(
    val accent: ThemeColor,
    val text: ThemeColor,
    val background: ThemeColor
)
