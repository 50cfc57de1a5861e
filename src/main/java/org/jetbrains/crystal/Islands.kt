package org.jetbrains.crystal

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit

/**
 * The rounding and inner padding of an island, the rounded panel content sits on.
 */
val islandCornerRadius: Dp = 1.25.unit
val islandShape: RoundedCornerShape = RoundedCornerShape(islandCornerRadius)
val defaultIslandPadding: PaddingValues = PaddingValues(1.unit)
