/*
 * Provides the spotlight's attach button and model selector as one row slot. The selector is drawn
 * under a menu style whose padding is overridden.
 */
package com.jetbrains.toolbox.ai.chat.ui.spotlight

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.theme.LocalMenuStyle
import com.jetbrains.toolbox.ai.chat.ui.components.llm.ChatLLMSelector
import com.jetbrains.toolbox.ai.chat.ui.components.message.controlPanel.AttachContentButton
import com.jetbrains.toolbox.ai.chat.ui.components.message.controlPanel.LeftAlignedControlTooltipPlacement

internal object AISpotlightControls {
  /**
   * Only the selector sees the current menu style copied with new padding, slightly wider at the
   * start. The attach button keeps the surrounding style.
   */
  val attachAndModelControls: @Composable RowScope.() -> Unit = {
      AttachContentButton(
          tooltipPlacement = LeftAlignedControlTooltipPlacement,
          onClick = {})
      CompositionLocalProvider(
          LocalMenuStyle provides LocalMenuStyle.current.copy(
              paddingValues = PaddingValues(start = 1.5.unit, top = 1.unit, end = 1.unit, bottom = 1.unit)),
          content = llmSelector)
  }

  /**
   * Passed as the provider's content so that the padding override reaches the selector.
   */
  private val llmSelector: @Composable () -> Unit = {
      ChatLLMSelector()
  }
}
