/*
 * Holds the rounded corner shape that Badge uses when no shape is given.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape

import com.jetbrains.app.desktop.compose.getUnit

internal object BadgeShapes {
    val default = RoundedCornerShape(getUnit(0.5))
}
