/*
 * Builds the pieces of the main window's sidebar: a main-menu anchor for an account in the
 * enterprise-authenticating state, text labels that report overflow, a tooltip wrapper, the
 * sidebar button, and modifiers for sidebar items. Two composition locals carry shared state: the
 * sidebar mode spec (mode and an animated flag) and the item text color. The navigation modifier
 * reads the current screen from the navigator, highlights the matching item and navigates on
 * click. The container modifier moves item padding between the Full and compact values, animated
 * or snapped.
 */
package com.jetbrains.toolbox.ui.mainwindow

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.snap
import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.components.MainMenuMetadata
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.components.mainmenu.MainMenuAnchor
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import com.jetbrains.toolbox.ui.views.SidebarButton
import com.jetbrains.toolbox.ui.views.sidebarAnimationSpec
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.animatePaddingAsState
import org.jetbrains.crystal.decorations.FilledIndicationFactory
import org.jetbrains.crystal.decorations.cursor

/**
 * Without a provider, readers get a spec built from SidebarMode.default.
 */
private val LocalSidebarModeSpec = compositionLocalOf<SidebarModeSpec> {
  SidebarModeSpec(SidebarMode.default)
}

@Composable
private fun enterpriseAuthenticatingMenuAnchor(
  appUpdates: SelfUpdateViewState, account: Account.EnterpriseAuthenticating, size: Dp
) {
  // Marks this anchor as the main-menu anchor and leaves isForceAlwaysMenuBar off. The label is
  // drawn at the size the caller passes.
  MainMenuAnchor(
    menuMetadata = MainMenuMetadata(
      appUpdates = appUpdates,
      isForceAlwaysMenuBar = false,
      isMainMenuAnchor = true
    ),
    content = {
      enterpriseAuthenticatingLabel(account = account, size = size)
    }
  )
}

@Composable
private fun enterpriseAuthenticatingText(companyName: String, onTextOverflow: (Boolean) -> Unit) {
  // The color comes from LocalSidebarItemTextColor, so callers can style the text without passing
  // a color. Overflow changes go back to the caller through onTextOverflow.
  TextWithOverflow(
    text = companyName,
    modifier = Modifier.testTag("ENTERPRISE_AUTHENTICATING_MENU_ANCHOR_TEXT"),
    color = LocalSidebarItemTextColor.current,
    onTextOverflow = onTextOverflow
  )
}

@Composable
private fun AnimatedVisibilityScope.companyNameText(
  companyName: String,
  textModifier: Modifier,
  textColor: Color,
  onOverflow: (Boolean) -> Unit
) {
  // The 0.25-unit top padding is chained after the caller's modifier, so the caller's modifiers
  // apply first.
  TextWithOverflow(
    text = companyName,
    modifier = textModifier.padding(top = 0.25.unit),
    color = textColor,
    onTextOverflow = onOverflow
  )
}

@Composable
private fun RowScope.anchorContentRow(
  icon: @Composable (size: Dp) -> Unit,
  text: @Composable () -> Unit
) {
  // The icon always gets the fixed SidebarItemIconSize, whatever the caller wants. Text follows it
  // in the row.
  icon(SidebarItemIconSize)
  text()
}

@Composable
private fun sidebarItemTooltipContent(
  text: String, anchor: @Composable () -> Unit
) {
  TooltipArea(text = text, content = anchor)
}

@Composable
private fun mainWindowSidebarButtonContent(
  isSidebarExpanded: Boolean, indication: Indication?, onClick: () -> Unit
) {
  SidebarButton(
    isExpanded = isSidebarExpanded, indication = indication, onClick = onClick
  )
}

@Composable
private fun Modifier.sidebarItemNavigationModifier(screen: Screen): Modifier {
  // This one indication does two jobs: it gives the click feedback, and it supplies the background
  // for the selected item when it is a FilledIndicationFactory.
  val indicationFactory: Indication? = LocalIndication.current

  val navigator: Navigator = LocalNavigator.current
  // Collecting as state recomposes this modifier when the navigator's current screen changes, so
  // the highlight follows navigation.
  val currentScreen: Screen by navigator.current.collectAsState()
  // The optional background is applied before clickable, so it sits under the click indication.
  // The onClick lambda is remembered per navigator and screen, so it is rebuilt only when either
  // of them changes.
  return cursor(PointerIcon.Hand)
    .let {
      // The item of the current screen gets the filled indication's background permanently.
      if (currentScreen.id == screen.id) {
        // With any other indication type, the selected item gets no background but stays
        // clickable.
        val filledIndication = indicationFactory as? FilledIndicationFactory
        if (filledIndication == null) it
        else it.background(
          color = filledIndication.backgroundColor,
          shape = RoundedCornerShape(filledIndication.cornerRadius)
        )
      } else it
    }.clickable(
    interactionSource = remember { MutableInteractionSource() },
    indication = indicationFactory,
    onClick = remember(navigator, screen) { { navigator.navigate(screen) } })
}

@Composable
private fun Modifier.sidebarItemContainerModifier(): Modifier {
  val sharedState: SidebarModeSpec = LocalSidebarModeSpec.current
  // Full mode picks FullSidebarItemPadding and every other mode picks the compact value. When
  // animated is false, snap() jumps to the target at once.
  val padding by animatePaddingAsState(
    targetValue = if (sharedState.mode == SidebarMode.Full) FullSidebarItemPadding else CompactSidebarItemPadding,
    animationSpec = if (sharedState.animated) sidebarAnimationSpec() else snap()
  )
  // Padding comes after fillMaxWidth, so it insets the content within the full width.
  return fillMaxWidth().padding(padding)
}

/**
 * Without a provider, this is Color.Unspecified.
 */
private val LocalSidebarItemTextColor = compositionLocalOf<Color> { Color.Unspecified }

/**
 * Size passed to every icon in anchorContentRow.
 */
private val SidebarItemIconSize = 2.unit

/**
 * Applied to all four sides in Full mode.
 */
private val FullSidebarItemPadding = PaddingValues(0.75.unit)

/**
 * Applied to all four sides in any mode other than Full.
 */
private val CompactSidebarItemPadding = PaddingValues(0.75.unit)
