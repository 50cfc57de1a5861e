/*
 * Draws a wide-mode sidebar inside an Island: a scrolling column of navigation items, then a
 * spacer or divider, then a slot where an update blinker fades in, then a bottom item. Each item
 * is a row with an icon and a label. Layout choices read the mode from LocalSidebarModeSpec: item
 * height, padding, icon size and whether the label shows. The label colour is animated from the
 * modeSpec parameter and passed down through LocalSidebarItemTextColor. Clicking an item replaces
 * the navigator's screen, and the navigator's current screen decides which item is highlighted.
 * Tooltip content comes from the current mode and from text overflow.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.snap
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Stable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Alignment.Companion.BottomCenter
import androidx.compose.ui.Alignment.Companion.CenterVertically
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import com.jetbrains.toolbox.ui.views.sidebarAnimationSpec
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.Icon
import com.jetbrains.toolbox.ui.components.gateway.Island
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut

/**
 * Used where no provider sits above the reader; the default is a spec built from
 * SidebarMode.Default.
 */
val LocalSidebarModeSpec = compositionLocalOf { SidebarModeSpec(SidebarMode.Default) }

/**
 * WideModeSidebar provides the animated label colour here. Outside it, readers get
 * Color.Unspecified.
 */
val LocalSidebarItemTextColor = compositionLocalOf { Color.Unspecified }

private val SidebarGap = 1.unit
private val SidebarItemIconSize = 2.unit
private val SidebarItemGap = 1.unit
private val FullSidebarItemPadding = PaddingValues(all = 1.unit)
/**
 * Both paddings are one unit on every side, so switching mode does not change content padding with
 * these values.
 */
private val CompactSidebarItemPadding = PaddingValues(all = 1.unit)
private val SidebarSeparatorPadding = PaddingValues(horizontal = 0.25.unit, vertical = 0.75.unit)

private val CompactSidebarItemTooltipCornerRadius = 1.unit
private val CompactSidebarItemTooltipMinHeight = 4.unit
/**
 * The tooltip is anchored at the item's centre-end edge and shifted half a unit along x, so it
 * appears beside the item rather than over it.
 */
private val CompactSidebarItemTooltipPlacement = TooltipPlacement.ComponentRect(
  anchor = Alignment.CenterEnd,
  alignment = Alignment.CenterEnd,
  offset = DpOffset(0.5.unit, 0.unit),
)

@Composable
internal fun WideModeSidebar(
  listViewModel: ProvidersListViewModel,
  selfUpdateViewModel: SelfUpdateViewModel,
  mainMenuViewModel: MainMenuViewModel,
  modeSpec: SidebarModeSpec,
  modifier: Modifier = Modifier,
) {
  val i18n = LocalI18n.current

  val layoutDirection = LocalLayoutDirection.current

  // In Full mode the target is the current content colour with the content alpha applied. In every
  // other mode it is transparent, so labels fade out through colour as well as through FadeInOut.
  // When modeSpec.animated is false, snap() jumps straight to the target.
  val sidebarItemTextColorDelegate = animateColorAsState(
    when (modeSpec.mode) {
      SidebarMode.Full -> LocalContentColor.current.copy(LocalContentAlpha.current)
      else -> Color.Transparent
    },
    animationSpec = if (modeSpec.animated) sidebarAnimationSpec() else snap()
  )

  Island(
    modifier = modifier,
    padding = PaddingValues(),
  ) {
    // Every SidebarItemText below reads this value, so one animation drives all labels at once.
    CompositionLocalProvider(
      LocalSidebarItemTextColor provides sidebarItemTextColorDelegate.value,
    ) {
      Column(
        modifier = Modifier.fillMaxSize()
      ) {
        // This reads the mode from the composition local, not from the modeSpec parameter. The two
        // can differ if the caller provides a different spec.
        val contentPadding = when (LocalSidebarModeSpec.current.mode) {
          SidebarMode.Full -> FullSidebarItemPadding
          else -> CompactSidebarItemPadding
        }

        // weight(1f, fill = true) makes this column take all height left over by the fixed
        // sections below. That pushes the Support section to the bottom, and the column scrolls
        // when the items don't fit.
        Column(
          modifier = Modifier
            .fillMaxWidth()
            .weight(1f, fill = true)
            .verticalScroll(rememberScrollState())
            .padding(paddingValues = contentPadding),
          verticalArrangement = Arrangement.spacedBy(space = SidebarGap),
        ) {
          SidebarItem(
            text = i18n.pgettext("wide_mode_sidebar", "Local Installations"),
            iconSource = UiImages.Logo.LocalProjects,
            screen = Screen.Local
          )
          SidebarItem(
            text = i18n.pgettext("wide_mode_sidebar", "Remote Dev"),
            iconSource = UiImages.Logo.RemoteDevelopment,
            screen = Screen.RemoteDev
          )
          SidebarItem(
            text = i18n.pgettext("wide_mode_sidebar", "SSH Plugin"),
            iconSource = UiImages.Logo.SshPlugin,
            screen = Screen.Ssh
          )
          SidebarItem(
            text = i18n.pgettext("wide_mode_sidebar", "Cloud environments"),
            iconSource = UiImages.Logo.CloudEnvironments,
            screen = Screen.Cloud
          )
        }

        if (fillParentMaxSize()) {
          Box(modifier = Modifier.height(10.unit))
        } else {
          HorizontalDivider(modifier = Modifier.padding(paddingValues = SidebarSeparatorPadding))
        }

        // The blinker sits in a fixed-height box and is aligned to its bottom. Fading it in or out
        // therefore leaves the sections around it where they are.
        Box(modifier = Modifier.height(height = spaceBetweenSections(4.unit, 3.unit))) {
          // The blinker shows only when both view-model flags are true.
          val isSelfUpdateTabVisible = selfUpdateViewModel.noUpdateCondition && selfUpdateViewModel.isUpdateTabVisible
          DynamicBottomBlinker(
            modifier = Modifier
              .fillMaxWidth()
              .padding(
                horizontal = contentPadding.calculateStartPadding(layoutDirection),
                vertical = 0.25.unit,
              ),
            visible = isSelfUpdateTabVisible,
          )
        }

        Column(
          modifier = Modifier
            .fillMaxWidth()
            .padding(paddingValues = contentPadding),
          verticalArrangement = Arrangement.spacedBy(space = SidebarGap),
        ) {
          SidebarItem(
            text = i18n.pgettext("wide_mode_sidebar", "Support"),
            iconSource = UiImages.Logo.Support,
            screen = Screen.Support
          )
        }

        Box(modifier = Modifier.height(height = spaceBetweenSections(4.unit, 6.unit, 4.unit)))
      }
    }
  }
}

/**
 * Wraps DynamicBlinker and pins it to the bottom centre of the enclosing box. The blinker content
 * is a filled brand item sized like the other sidebar items.
 */
@Composable
private fun BoxScope.DynamicBottomBlinker(
  visible: Boolean,
  modifier: Modifier = Modifier,
) {
  DynamicBlinker(
    modifier = modifier
      .align(alignment = BottomCenter),
    visible = visible,
    blinkerContent = {
      SidebarItemFilledBrand(
        text = "Blinker",
        modifier = Modifier.sidebarItemContainer(),
        onClick = {
        },
      )
    },
  )
}

@Composable
private fun DynamicBlinker(
  visible: Boolean,
  modifier: Modifier = Modifier,
  blinkerContent: @Composable () -> Unit,
) {
  // Shows or hides blinkerContent through FastFadeInOut, driven by visible.
  FastFadeInOut(
    modifier = modifier,
    visible = visible,
  ) {
    blinkerContent()
  }
}

@Composable
private fun SidebarItem(
  text: String,
  iconSource: UiImage,
  screen: Screen,
) {
  // The navigation modifier comes first in the chain, so the click area and the highlight
  // background wrap the container's height and padding. The icon lambda receives the
  // mode-dependent size from SidebarItemWithTooltip.
  SidebarItemWithTooltip(
    modifier = Modifier
      .sidebarItemNavigation(screen = screen)
      .sidebarItemContainer(),
    text = text,
  ) { iconSize ->
    SidebarItemIcon(
      source = iconSource,
      size = iconSize,
    )
    true
  }
}

@Composable
private fun SidebarItemIcon(
  source: UiImage,
  size: Dp,
) {
  Icon(
    source = source,
    size = size,
  )
}

@Composable
private fun SidebarItemText(
  text: String,
  modifier: Modifier = Modifier,
  onOverflow: (Boolean) -> Unit,
) {
  // The colour comes from LocalSidebarItemTextColor, so it follows the sidebar's animated colour
  // rather than a fixed theme colour. onOverflow is forwarded so the caller can react when the
  // text does not fit.
  TextWithOverflow(
    modifier = modifier,
    text = text,
    color = LocalSidebarItemTextColor.current,
    onOverflow = onOverflow,
  )
}

@Stable
private fun Modifier.sidebarItemNavigation(
  screen: Screen?,
): Modifier = composed {
  val navigator = localNavigator.current

  val isHovered = isHoveredDelegate()
  val isFocused = isFocusedDelegate()
  val isPressed = isPressedDelegate()

  // The first matching case wins: pressed (primaryVariant at 0.25 alpha), then the screen the
  // navigator holds (primaryVariant at 0.15), then hovered or focused (primary at 0.15). For
  // example, a hovered item that is also the current screen gets primaryVariant at 0.15.
  val backgroundColor = when {
    isPressed -> MaterialTheme.colors.primaryVariant.copy(alpha = 0.25f)
    screen in navigator -> MaterialTheme.colors.primaryVariant.copy(alpha = 0.15f)
    isHovered || isFocused -> MaterialTheme.colors.primary.copy(alpha = 0.15f)
    else -> Color.Transparent
  }

  // Only a non-null screen makes the item clickable, and a click replaces the navigator's screen
  // with it. indication is null, so the only visual feedback is the background colour above. A
  // null screen keeps the background but adds no click handling.
  return@composed if (screen != null) {
    this.clickable(
      onClick = { navigator.replace(screen) },
      indication = null,
      interactionSource = null,
    ).background(color = backgroundColor)
  } else {
    this.background(color = backgroundColor)
  }
}

@Stable
private fun Modifier.sidebarItemContainer() = composed {
  // Full mode gives a 5-unit item height and 0.75-unit side padding. Any other mode gives 4 units
  // and 0.5 units. animateContentSize smooths the change when the mode switches.
  val height = when (LocalSidebarModeSpec.current.mode) {
    SidebarMode.Full -> 5.unit
    else -> 4.unit
  }

  val horizontalPadding = when (LocalSidebarModeSpec.current.mode) {
    SidebarMode.Full -> 0.75.unit
    else -> 0.5.unit
  }

  Modifier
    .fillMaxWidth()
    .height(height = height)
    .padding(horizontal = horizontalPadding)
    .animateContentSize()
}

@Composable
private fun SidebarItemWithTooltip(
  text: String,
  modifier: Modifier = Modifier,
  icon: @Composable (iconSize: Dp) -> Boolean,
) {
  Box {
    val tooltipState = rememberTooltipState()
    TooltipArea(
      modifier = Modifier
        .sidebarItemHoverable(),
      tooltip = {
        if (LocalSidebarModeSpec.current.mode == SidebarMode.Compact || (LocalSidebarModeSpec.current.mode == SidebarMode.Full && tooltipState.isVisible)) {
          Tooltip(
            text = text,
            modifier = Modifier
              .padding(all = 1.unit)
              .height(height = CompactSidebarItemTooltipMinHeight)
              .clip(shape = RoundedCornerShape(size = CompactSidebarItemTooltipCornerRadius)),
          )
        } else {
          EmptyContent()
        }
      },
      tooltipPlacement = CompactSidebarItemTooltipPlacement,
      state = tooltipState,
    ) {
      Row(
        modifier = modifier,
        verticalAlignment = CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(space = SidebarItemGap),
      ) {
        val sidebarMode = LocalSidebarModeSpec.current.mode
        // Compact icons are 3 units, larger than the 2-unit SidebarItemIconSize used in the other
        // modes. The box below animates between the two sizes.
        val iconSize = when (LocalSidebarModeSpec.current.mode) {
          SidebarMode.Compact -> 3.unit
          else -> SidebarItemIconSize
        }

        Box(
          modifier = Modifier
            .animateContentSize()
            .align(alignment = CenterVertically),
        ) {
          icon(iconSize)
        }

        // weight(1f) gives the label all width the icon leaves, so TextWithOverflow can tell when
        // the text does not fit.
        FadeInOut(
          modifier = Modifier.weight(1f).align(alignment = CenterVertically),
          visible = LocalSidebarModeSpec.current.mode == SidebarMode.Full
        ) {
          SidebarItemText(
            text = text,
            modifier = Modifier.animateContentSize(),
            onOverflow = { isTextOverflowing ->
              tooltipState.isVisible = tooltipState.isVisible || (sidebarMode == SidebarMode.Full && isTextOverflowing)
            },
          )
        }
      }
    }
  }
}
