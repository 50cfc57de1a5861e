/*
 * Sidebar item helpers that adapt to the sidebar mode read from LocalSidebarModeSpec. Items get
 * navigation behaviour with a highlight for the current screen, padding that animates between Full
 * and other modes, and an icon-then-text layout. Labels appear as tooltips only outside Full mode,
 * and the company name row is visible only in Full mode. Each helper reads the mode spec at
 * composition, so a mode change recomposes all of them together.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.animation.core.snap
import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import com.jetbrains.toolbox.ui.views.SidebarButton
import com.jetbrains.toolbox.ui.views.sidebarAnimationSpec
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.animatePaddingAsState
import org.jetbrains.crystal.decorations.DefaultIndicationFactory
import org.jetbrains.crystal.decorations.cursor

/**
 * Built with composed so that each call site reads its own composition locals and collects
 * navigator state.
 */
private fun Modifier.sidebarItemNavigation(screen: Screen): Modifier = composed {
  val indication = LocalIndication.current
  val navigator = LocalNavigator.current
  // Collecting as state recomposes the item whenever the navigator's current screen changes, so
  // the highlight follows navigation. Screens are matched by id, not by instance.
  val currentScreen by navigator.current.collectAsState()
  // The order is cursor, then highlight background, then clickable. The remembered interaction
  // source survives recomposition, so press state is not lost.
  this
    .cursor(PointerIcon.Hand)
    .then(
      // Highlight the item of the screen that is currently shown
      if (currentScreen.id == screen.id) {
        indication.let {
          // Only DefaultIndicationFactory exposes a colour and corner radius. With any other
          // indication the current item gets no background, though that indication is still used
          // for click feedback.
          if (indication is DefaultIndicationFactory) {
            Modifier.background(
              indication.backgroundColor,
              shape = RoundedCornerShape(indication.cornerRadius)
            )
          } else {
            Modifier
          }
        }
      } else Modifier
    )
    .clickable(
      interactionSource = remember { MutableInteractionSource() },
      indication = indication,
      onClick = { navigator.navigate(screen) }
    )
}

private fun Modifier.sidebarItemContainer(): Modifier = composed {
  val sidebarMode = LocalSidebarModeSpec.current
  // The padding target switches on mode. When animated is false, snap makes the new padding apply
  // at once instead of tweening.
  val padding by animatePaddingAsState(
    when (sidebarMode.mode) {
      SidebarMode.Full -> FullSidebarItemPadding
      else -> CompactSidebarItemPadding
    },
    if (sidebarMode.animated) {
      sidebarAnimationSpec()
    } else {
      snap()
    }
  )
  fillMaxWidth().padding(padding)
}

private val SidebarItemIconSize: Dp = 2.unit

private val FullSidebarItemPadding = PaddingValues(1.unit)

private val CompactSidebarItemPadding = PaddingValues(1.unit)

@Composable
private fun AnchorContentLayout(
  modifier: Modifier,
  icon: @Composable (Dp) -> Unit,
  text: @Composable () -> Unit
) {
  // The icon is given the fixed SidebarItemIconSize and is placed before the text.
  HorizontalZebra(modifier = modifier) {
    icon(SidebarItemIconSize)
    text()
  }
}

@Composable
private fun SidebarItemTooltip(
  text: String,
  anchor: @Composable () -> Unit
) {
  // The full sidebar already shows the text, so no tooltip is needed
  if (LocalSidebarModeSpec.current.mode == SidebarMode.Full) {
    anchor()
    return
  }
  // Outside Full mode the text is not shown, so the tooltip carries it and the anchor is wrapped
  // in TooltipArea.
  withCompactSidebarItemTooltipStyle(true) {
    TooltipArea(text, content = anchor)
  }
}

@Composable
private fun withCompanyName(
  companyName: String,
  modifier: Modifier,
  textModifier: Modifier,
  onOverflow: (Boolean) -> Unit,
  content: @Composable () -> Unit
) {
  val modeSpec = LocalSidebarModeSpec.current
  val textColor = Color.Unspecified
  Row(
    modifier = modifier,
    verticalAlignment = Alignment.CenterVertically
  ) {
    // The company name expands in Full mode and shrinks otherwise. onOverflow passes on
    // TextWithOverflow's truncation reports, and content is shown after it in either mode.
    VerticalExpandShrink(visible = modeSpec.mode == SidebarMode.Full, animated = modeSpec.animated) {
      TextWithOverflow(
        companyName,
        textModifier.padding(top = 0.25.unit),
        textColor,
        onOverflow = onOverflow
      )
    }
    content()
  }
}

@Composable
fun WideModeSidebarButton(
  modifier: Modifier = Modifier,
  indication: Indication? = LocalIndication.current,
  onClick: () -> Unit
) {
  // SidebarButton receives true only in Full mode, so every other mode counts as collapsed.
  val isSidebarExpanded = LocalSidebarModeSpec.current.mode == SidebarMode.Full
  Box(modifier = modifier) {
    SidebarButton(
      isSidebarExpanded,
      indication = indication,
      onClick = onClick
    )
  }
}
