package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ui.window.APP_HORIZONTAL_PADDING
import org.jetbrains.crystal.theme.CrystalPalette

/** The padding of a card's content: the item's horizontal padding, with more room above and below. */
val defaultCardContentPadding = PaddingValues(horizontal = APP_HORIZONTAL_PADDING, vertical = 2.unit)

/** A thin line across a view, between its cards. */
@Composable
fun ViewDelimiter(modifier: Modifier = Modifier) {
    Divider(modifier, color = CrystalPalette.General.tertiaryBorder.current, thickness = 1.dp)
}
