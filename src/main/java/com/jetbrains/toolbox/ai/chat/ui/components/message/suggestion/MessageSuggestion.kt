/*
 * Renders one suggestion as a fixed-width bordered card that shows its description above a chip
 * for its model and calls onClick when any part of it is pressed. The hand cursor, click handling
 * and press indication all attach to the same outer box, so the whole card is one target.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.suggestion

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ai.chat.message.MessageSuggestion
import com.jetbrains.toolbox.ai.chat.ui.components.llm.LLMChip

import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun MessageSuggestion(
    suggestion: MessageSuggestion,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Remembered so the same interaction source, and with it the press state behind the
    // indication, survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    // Clickable comes before border and padding, so clicks and indication cover the full card;
    // sizeIn comes after padding, so min and max width both fix the inner content at 19.5 units
    // while height grows past 4 units.
    Box(
        modifier = modifier
            .cursor(PointerIcon.Hand)
                .clickable(
                    interactionSource = interactionSource,
                    indication = rememberDefaultIndication(1.unit),
                    onClick = onClick
                )
            .border(BorderStroke(1.dp, CrystalPalette.General.secondaryBorder.current), RoundedCornerShape(1.unit))
            .padding(2.unit)
            .sizeIn(minWidth = 19.5.unit, minHeight = (4.unit), maxWidth = 19.5.unit),
        contentAlignment = Alignment.TopStart,
    ) {
        // Centered vertically, so content shorter than the minimum height sits midway rather than
        // at the top.
        VerticalZebra(
            spacing = 1.25.unit,
            modifier = Modifier.align(Alignment.CenterStart)
        ) {
            Text(text = suggestion.description)
            LLMChip(suggestion.model)
        }
    }
}
