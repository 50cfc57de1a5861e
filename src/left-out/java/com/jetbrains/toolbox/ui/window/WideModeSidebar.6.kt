/*
 * Supplies the sidebar's interaction pieces: mode-aware tooltips, the collapse/expand toggle, a
 * modifier that makes an item focusable and navigable, and an animated vertical show/hide wrapper.
 * SidebarItemTooltip reads LocalSidebarModeSpec and, in Compact mode, swaps in a compact tooltip
 * style through withCompactSidebarItemTooltipStyle before composing TooltipArea.
 * WideModeSidebarButton derives the current mode from MainSidebarStateEntity only to choose its
 * tooltip text and chevron. The actual toggle is left to its onClick. sidebarItemNavigation keeps
 * focus in remembered state that drawBehind reads, and sends both key releases and clicks to the
 * navigator's bringToFront.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.ex.compose.LocalNativeWindowHeaderBridge
import com.jetbrains.toolbox.ex.compose.interceptPointerEventsLocally
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.sidebar.MainSidebarStateEntity
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import com.jetbrains.toolbox.ui.views.sidebarAnimationSpec
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.theme.LocalColors
import org.jetbrains.crystal.theme.LocalTooltipStyle

private val CompactSidebarItemTooltipCornerRadius = 1.unit

private val CompactSidebarItemTooltipMinHeight = 4.unit

/**
 * Anchor and alignment are both CenterEnd, so the tooltip is placed from the vertical middle of
 * the item's end edge rather than at the cursor.
 */
private val CompactSidebarItemTooltipPlacement: TooltipPlacement.ComponentRect =
	TooltipPlacement.ComponentRect(anchor = Alignment.CenterEnd, alignment = Alignment.CenterEnd)

@Composable
private fun SidebarItemTooltip(text: String, anchor: @Composable () -> Unit) {
	val modeSpec = LocalSidebarModeSpec.current
	// In Hidden mode neither the tooltip nor the anchor content is composed.
	if (modeSpec.mode == SidebarMode.Hidden) {
		return
	}

	// Compact mode gets its own corner radius, minimum height and end-aligned placement; other
	// modes keep the inherited tooltip style.
	withCompactSidebarItemTooltipStyle(modeSpec.mode == SidebarMode.Compact) {
		TooltipArea(
			text
		) {
			anchor()
		}
	}
}

/**
 * When disabled, the current style is provided again unchanged, so the content sees the same style
 * as without this wrapper. When enabled, only corner radius, minimum height and placement are
 * overridden, and every other field is inherited through copy.
 */
@Composable
private fun withCompactSidebarItemTooltipStyle(
	enabled: Boolean = true,
	content: @Composable () -> Unit
) = CompositionLocalProvider(LocalTooltipStyle provides if (enabled) LocalTooltipStyle.current.copy(
	cornerRadius = CompactSidebarItemTooltipCornerRadius,
	minHeight = CompactSidebarItemTooltipMinHeight,
	placement = CompactSidebarItemTooltipPlacement
) else LocalTooltipStyle.current, content = content)

@Composable
fun WideModeSidebarButton(
	modifier: Modifier = Modifier,
	indication: Indication? = LocalIndication.current,
	onClick: () -> Unit
) {
	val i18n = LocalI18n.current
	val headerBridge = LocalNativeWindowHeaderBridge.current
	// Without a sidebar state entity the default mode applies, and the button shows "Expand
	// sidebar" unless that default is Full.
	val state = MainSidebarStateEntity.singleOrNull()
	val mode = state?.mode ?: SidebarMode.default
	val isSidebarExpanded = mode == SidebarMode.Full

	// Only when a header bridge is present is the caller's modifier extended with
	// interceptPointerEventsLocally. Otherwise the modifier is passed through as is.
	TooltipArea(
		tooltip = if (isSidebarExpanded) i18n.tr("Collapse sidebar") else i18n.tr("Expand sidebar"),
		modifier = if (headerBridge != null) modifier.interceptPointerEventsLocally(headerBridge) else modifier,
		tooltipPlacement = TooltipPlacement.CursorPoint(offset = DpOffset(1.unit, 0.unit))
	) {
		// The 18-unit corner radius is more than half of the 28-unit size, so the clipped box and
		// its background are drawn as a circle.
		Box(
			modifier = Modifier
				.size(28.unit)
				.indication(interactionSource = remember { MutableInteractionSource() }, indication)
				.clip(RoundedCornerShape(18.unit))
				.background(LocalColors.current.gray3To4, RoundedCornerShape(18.unit))
				.clickable { onClick() },
			contentAlignment = Alignment.Center
		) {
			// A left chevron shows while the sidebar is Full and a right chevron in every other
			// mode, matching the tooltip text chosen above.
			Icon(
				modifier = Modifier.size(16.unit),
				painter = painterResource(if (isSidebarExpanded) Res.drawable.chevronLeft else Res.drawable.chevronRight),
				contentDescription = null,
				tint = LocalColors.current.gray12To14
			)
		}
	}
}

/**
 * composed gives each modified element its own remembered focus flag, focus requester and
 * interaction source. Two paths lead to navigator.bringToFront(screen): the key handler below and
 * the trailing clickable.
 */
private fun Modifier.sidebarItemNavigation(screen: Screen) = composed {
	var hasFocus: Boolean by remember { mutableStateOf(false) }
	val focusRequester = remember { FocusRequester() }
	val navigator = LocalNavigator.current
	val interactionSource = remember { MutableInteractionSource() }

	// onFocusChanged must come before focusable() in this chain so it observes that focus target's
	// state.
	focusRequester(focusRequester)
		.onFocusChanged {
			hasFocus = it.hasFocus
		}
		.onKeyEvent(onKeyEvent = {
			when (it.key) {
				Key.Spacebar, Key.Enter -> {
					// Only the release (non-KeyDown) event navigates and is consumed, so holding
					// Space or Enter navigates once when the key comes up rather than on every
					// repeated KeyDown.
					if (it.type == KeyEventType.KeyDown) {
						false
					} else {
						// With no navigator the key is still consumed, but nothing happens.
						navigator?.bringToFront(screen)
						true
					}
				}

				else -> {
					// Unhandled keys return false, so they keep propagating to other key handlers.
					false
				}
			}
		})
		.focusable(interactionSource = interactionSource)
		.indication(interactionSource, LocalIndication.current)
		.hoverable(interactionSource)
		.clip(RoundedCornerShape(20.unit))
		.drawBehind {
			// hasFocus is read only at draw time, so a focus change redraws the highlight without
			// recomposing.
			if (hasFocus) {
				// The radius matches the 20-unit clip above. Because padding comes later in the
				// chain, the highlight covers the whole item including its 9 by 13 unit padding.
				drawRoundRect(SelectionBackgroundColor, cornerRadius = CornerRadius(20.unit.toPx()))
			}
		}
		.padding(horizontal = 9.unit, vertical = 13.unit)
		.clickable { navigator?.bringToFront(screen) }
}

/**
 * The only effect is 6 units of vertical padding. composed adds no remembered state here.
 */
private fun Modifier.sidebarItemContainer() = composed {
	padding(vertical = 6.unit)
}

/**
 * Used with visible set from the sidebar mode, so content appears or collapses as the mode
 * changes. direction is passed as the expand origin on enter and the shrink target on exit, so
 * with the default Bottom the content grows from and shrinks toward its bottom edge.
 */
@Composable
internal fun VerticalExpandShrink(
	visible: Boolean,
	animated: Boolean,
	modifier: Modifier = Modifier,
	direction: Alignment.Vertical = Alignment.Bottom,
	content: @Composable AnimatedVisibilityScope.() -> Unit
) {
	// Fade animates Float and expand/shrink animates IntSize, so each needs its own spec; snap()
	// makes both changes instant when not animated.
	val finiteAnimationSpec : FiniteAnimationSpec<Float> = if (animated) sidebarAnimationSpec() else snap()
	val finiteIntSizeSpec: FiniteAnimationSpec<IntSize> =  if (animated) sidebarAnimationSpec() else snap()

	// Enter and exit each join a fade with a size change using +, so both run together with the
	// chosen specs.
	FadeInOut(
		visible = visible,
		modifier = modifier,
		enter = fadeIn(finiteAnimationSpec) + expandVertically(finiteIntSizeSpec, direction),
		exit = fadeOut(finiteAnimationSpec) + shrinkVertically(finiteIntSizeSpec, direction),
		content = content
	)
}
