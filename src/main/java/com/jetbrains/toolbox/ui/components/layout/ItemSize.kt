/*
 * Maps each item size to an icon size expressed in layout units.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit

enum class ItemSize(val iconSize: Dp) {
    L(6.unit),
    M(4.unit),
    SM(3.5.unit),
    S(3.unit)
}
