/*
 * Draws two private pieces of the wide sidebar: a text separator that animates closed when its
 * text becomes empty, and a settings entry built on a select anchor. Both keep an overflow flag in
 * local state, set by a text callback, and pass it to a tooltip wrapper, so hover help depends on
 * whether the text was cut off. The caller owns the anchor's expanded state, which is only read
 * here.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.components.layout.views.MainMenuMetadata
import com.jetbrains.toolbox.ui.components.layout.views.withMainMenuAnchorTooltip
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.SelectAnchor
import org.jetbrains.crystal.SelectAnchorIcon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Content padding for the settings anchor, one unit on every side.
 */
private val FullSidebarItemPadding = PaddingValues(1.unit)

@Composable
private fun SidebarSeparator(text: String, modifier: Modifier = Modifier) {
  var textState by remember { mutableStateOf(text) }
  // Keep the last non-empty text so it stays visible while the separator collapses
  if (text.isNotEmpty()) {
    textState = text
  }

  Column(modifier) {
    // Visibility follows the incoming text rather than textState, so an empty text starts the
    // shrink while textState still renders the previous caption until the animation ends.
    VerticalExpandShrink(visible = text.isNotEmpty(), animated = true) {
      var textHasVisualOverflow by remember { mutableStateOf(false) }
      // The full text is shown as a tooltip only when it does not fit
      TooltipArea(if (textHasVisualOverflow) textState else null) {
        TextWithOverflow(
          text = textState,
          modifier = Modifier.padding(top = 1.unit),
          color = CrystalPalette.General.secondaryText.current,
          onOverflowChanged = { textHasVisualOverflow = it },
        )
      }
    }
  }
}

@Composable
private fun SettingsSidebarItem(
  modeSpec: SidebarModeSpec,
  menuMetadata: MainMenuMetadata,
  expandedState: MutableState<Boolean>,
  selfUpdateViewModel: SelfUpdateViewModel,
) {
  // Compact mode switches the item's tooltip style.
  withCompactSidebarItemTooltipStyle(modeSpec.mode == SidebarMode.Compact) {
    // Updated by the headline's overflow callback and read by the menu tooltip wrapper on the next
    // recomposition.
    var textHasOverflow by remember { mutableStateOf(false) }
    withMainMenuAnchorTooltip(menuMetadata, textHasOverflow) {
      // The start icon collapses horizontally in any mode other than Full, animating only when
      // modeSpec.animated is set.
      SelectAnchor(
        expanded = expandedState.value,
        fillRowWidth = true,
        contentPadding = FullSidebarItemPadding,
        startIcon = { iconModifier ->
          HorizontalExpandShrink(modeSpec.mode == SidebarMode.Full, modeSpec.animated) {
            SelectAnchorIcon(iconModifier)
          }
        },
        headline = {
          AccountSidebarItem(selfUpdateViewModel) { textHasOverflow = it }
        },
      )
    }
  }
}
