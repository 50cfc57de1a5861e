/*
 * Builds the Compose UI pieces of the main window sidebar: a scoped tooltip style for compact
 * items, the toggle button whose tooltip, selection and icon follow the current sidebar mode, and
 * visibility wrappers that pair a fade with a vertical or horizontal expand/shrink. The toggle
 * button reads the mode from MainSidebarStateEntity during composition and hands clicks straight
 * to the caller's onClick. The expand/shrink helpers choose between sidebarAnimationSpec and snap,
 * so the same enter and exit can run animated or take effect at once.
 */
package com.jetbrains.toolbox.ui.mainwindow

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntSize
import com.jetbrains.app.desktop.compose.LocalNativeWindowHeaderBridge
import com.jetbrains.app.desktop.compose.interceptPointerEventsLocally
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.sidebar.MainSidebarStateEntity
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import com.jetbrains.toolbox.ui.views.sidebarAnimationSpec
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.theme.LocalTooltipStyle

/**
 * Used only through withCompactSidebarItemTooltipStyle, together with the minimum height below.
 */
private val CompactSidebarItemTooltipCornerRadius = 1.unit

private val CompactSidebarItemTooltipMinHeight = 4.unit

/**
 * Anchors the tooltip to the item's top center, aligns it center-end and shifts it 8 units
 * horizontally, so it follows the item rather than the cursor.
 */
@OptIn(ExperimentalFoundationApi::class)
private val CompactSidebarItemTooltipPlacement =
    TooltipPlacement.ComponentRect(
        anchor = Alignment.TopCenter,
        alignment = Alignment.CenterEnd,
        offset = DpOffset(8.unit, 0.unit)
    )

/**
 * When enabled, content sees a copy of the surrounding tooltip style with corner radius, minimum
 * height and placement replaced and every other field inherited. When disabled, the current style
 * is provided again unchanged, so callers can switch the override off without changing the
 * composable tree.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun withCompactSidebarItemTooltipStyle(enabled: Boolean = true, content: @Composable () -> Unit) {
    val style = if (enabled) {
        LocalTooltipStyle.current.copy(
            cornerRadius = CompactSidebarItemTooltipCornerRadius,
            minHeight = CompactSidebarItemTooltipMinHeight,
            placement = CompactSidebarItemTooltipPlacement
        )
    } else {
        LocalTooltipStyle.current
    }
    CompositionLocalProvider(LocalTooltipStyle provides style, content)
}

@Composable
@OptIn(ExperimentalFoundationApi::class)
fun MainWindowSidebarButton(
    modifier: Modifier = Modifier,
    indication: Indication? = LocalIndication.current,
    onClick: () -> Unit,
) {
    val i18n = LocalI18n.current
    val headerBridge = LocalNativeWindowHeaderBridge.current
    // If no sidebar state entity exists, SidebarMode.default is used. Only Full counts as
    // expanded, so any other mode shows "Expand sidebar" and an unselected button.
    val sidebarMode = MainSidebarStateEntity.singleOrNull()?.mode ?: SidebarMode.default
    val isSidebarExpanded = sidebarMode == SidebarMode.Full
    val tooltipText =
        if (isSidebarExpanded) i18n.tr("Collapse sidebar")
        else i18n.tr("Expand sidebar")
    // With a native window header bridge present, the caller's modifier is wrapped with
    // interceptPointerEventsLocally; without one, it is used as is.
    val buttonModifier = modifier.let { current ->
        headerBridge?.let { current.interceptPointerEventsLocally(it) } ?: current
    }

    TooltipArea(
        tooltipText,
        modifier = buttonModifier,
        placement = TooltipPlacement.CursorPoint(DpOffset(1.unit, 0.unit))
    ) {
        // The same translated text serves as tooltip and content description, and the selected
        // state mirrors the expanded state.
        SidebarIconButton(
            contentDescription = tooltipText,
            indication = indication,
            isSelected = isSidebarExpanded,
            onClick = onClick
        ) {
            SidebarToggleMorphingIcon(
                uncollapse = isSidebarExpanded,
                color = Color.White,
                modifier = Modifier.size(SIDEBAR_ITEM_ICON_SIZE.unit)
            )
        }
    }
}

private fun Modifier.sidebarItemNavigation(screen: Screen): Modifier = composed {
    this
}

private fun Modifier.sidebarItemContainer(): Modifier = composed {
    this
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun VerticalExpandShrink(
    visible: Boolean,
    animated: Boolean,
    modifier: Modifier = Modifier,
    direction: Alignment.Vertical = Alignment.Bottom,
    content: @Composable (AnimatedVisibilityScope.() -> Unit)
) {
    // Two specs are needed because the fade animates a Float while expand and shrink animate an
    // IntSize; with animated false, both are snap.
    val animationSpec: FiniteAnimationSpec<Float> = if (animated) sidebarAnimationSpec() else snap()
    val animationIntSpec: FiniteAnimationSpec<IntSize> = if (animated) sidebarAnimationSpec() else snap()
    // The same direction goes to expand and shrink, so content grows from and collapses toward one
    // edge, Bottom by default.
    FadeInOut(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(animationSpec) + expandVertically(animationIntSpec, direction),
        exit = fadeOut(animationSpec) + shrinkVertically(animationIntSpec, direction),
        content = content,
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HorizontalExpandShrink(
    visible: Boolean,
    animated: Boolean,
    content: @Composable (AnimatedVisibilityScope.() -> Unit)
) {
    val animationSpec: FiniteAnimationSpec<Float> = if (animated) sidebarAnimationSpec() else snap()
    val animationIntSpec: FiniteAnimationSpec<IntSize> = if (animated) sidebarAnimationSpec() else snap()
    // Takes no modifier and no alignment, so the horizontal expand and shrink use their default
    // alignment.
    FadeInOut(
        visible = visible,
        enter = fadeIn(animationSpec) + expandHorizontally(animationIntSpec),
        exit = fadeOut(animationSpec) + shrinkHorizontally(animationIntSpec),
        content = content
    )
}
