package org.jetbrains.crystal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The rounding and inner padding of an island, the rounded panel content sits on.
 */
val islandCornerRadius: Dp = 1.25.unit
val islandShape: RoundedCornerShape = RoundedCornerShape(islandCornerRadius)
val defaultIslandPadding: PaddingValues = PaddingValues(1.unit)

/**
 * A section of a page drawn on its own island.
 */
@Composable
fun SectionIsland(
    modifier: Modifier = Modifier,
    padding: PaddingValues = defaultIslandPadding,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier.fillMaxWidth().background(CrystalPalette.General.islandBackground.current, islandShape).padding(padding),
        content = content,
    )
}
