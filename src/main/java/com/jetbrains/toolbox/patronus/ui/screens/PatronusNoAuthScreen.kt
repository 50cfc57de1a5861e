/*
 * Renders the no-authentication screen as a 400 dp wide padded vertical stack whose children are
 * supplied by the PatronusNoAuthScreen entry of PatronusScreenContent.
 */
package com.jetbrains.toolbox.patronus.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ex.compose.getUnit
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun PatronusNoAuthScreen() {
    VerticalZebra(
        modifier = Modifier
            .width(400.dp)
            .padding(7.getUnit()),
        spacing = 2.getUnit(),
    ) {
        // Hands the stack's receiver scope to the stored content so its items are laid out inside
        // this column.
        PatronusScreenContent.PatronusNoAuthScreen.content(this)
    }
}
