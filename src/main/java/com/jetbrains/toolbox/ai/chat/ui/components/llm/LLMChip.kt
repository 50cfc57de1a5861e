/*
 * Renders a pill-shaped chip naming an LLM. A horizontal row with a themed background holds the
 * provider's icon, when it has one, and the pointer's display text, both aligned by baseline.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.llm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import com.jetbrains.toolbox.ai.chat.ui.icon
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

private val ChipInterval = 0.75.unit
private val ChipIconSize = 2.unit
private val ChipPadding = PaddingValues(1.unit, 0.5.unit)
/**
 * The colour is picked through .current at composition, so the chip follows the active theme.
 */
private val ChipBackground = ThemeColor(CrystalPalette.Grays.black6, CrystalPalette.Grays.white7)

@Composable
public fun LLMChip(llmPointer: LLMPointer, modifier: Modifier = Modifier) {
  // ChipInterval spaces the icon from the text, and the background is drawn before the padding so
  // it fills the padded area too.
  HorizontalZebra(
    spacing = ChipInterval,
    verticalAlignment = Alignment.CenterVertically,
    modifier = modifier
      .background(ChipBackground.current, RoundedCornerShape(50))
      .padding(ChipPadding)
  ) {
    // A provider without an icon yields null here, so only the text is shown.
    llmPointer.provider.icon?.let {
      alignedByBaseline {
        Icon(
          key = it,
          size = ChipIconSize,
          containerSize = ChipIconSize,
        )
      }
    }

    Text(llmPointer.display, modifier = Modifier.alignByBaseline())
  }
}
