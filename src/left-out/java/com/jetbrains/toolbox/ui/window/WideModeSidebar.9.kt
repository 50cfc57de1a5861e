package com.jetbrains.toolbox.ui.window

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.ex.compose.getUnit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel

/**
 * Falls back to TextBrightAccent when no provider sets the item text color.
 */
private val LocalSidebarItemTextColor: ProvidableCompositionLocal<Color> = compositionLocalOf { TextBrightAccent }

/** Size of the leading icon of a sidebar item. */
private val SidebarItemIconSize = getUnit(2)

/** Space between a leading [SidebarItemIcon] and a following [SidebarItemWithTooltip] label. */
private val SidebarItemGap = getUnit(1)

/**
 * Island content of the wide-mode sidebar: provides the mode spec and the item text color
 * to the sidebar body.
 */
@Composable
private fun BoxScope.wideModeSidebarIslandContent(
    modeSpec: SidebarModeSpec,
    sidebarItemTextColor: State<Color>,
    layoutDirection: LayoutDirection,
    i18n: I18n,
    listViewModel: ProvidersListViewModel,
    selfUpdateViewModel: SelfUpdateViewModel,
    mainMenuViewModel: MainMenuViewModel,
) {
    // Both values are provided only to wideModeSidebarBody, so sidebar items composed outside this
    // island get the defaults.
    CompositionLocalProvider(
        LocalSidebarModeSpec provides modeSpec,
        LocalSidebarItemTextColor provides wideModeSidebarTextColor(sidebarItemTextColor),
    ) {
        wideModeSidebarBody(layoutDirection, i18n, listViewModel, selfUpdateViewModel, mainMenuViewModel)
    }
}

/** Fade-in/out content of a dynamic blinker. */
@Composable
private fun AnimatedVisibilityScope.dynamicBlinkerContent(blinkerContent: @Composable () -> Unit) {
    blinkerContent()
}

/**
 * Renders a sidebar item's leading icon at [iconSize] when [iconSource] is present.
 *
 * @return whether an icon was rendered.
 */
@Composable
private fun sidebarItemHasIcon(iconSource: UiImage?, iconSize: Dp): Boolean {
    // A null source renders nothing and yields false. The caller then adds no leading gap before
    // the label.
    return iconSource?.let { icon ->
        SidebarItemIcon(icon, iconSize)
        true
    } ?: false
}

/** Current label overflow state of a [SidebarItemWithTooltip]. */
private inline val MutableState<Boolean>.sidebarItemWithTooltipOverflow: Boolean get() = value

/** Updates the label overflow state of a [SidebarItemWithTooltip]. */
private inline fun MutableState<Boolean>.setSidebarItemWithTooltipOverflow(value: Boolean) {
    this.value = value
}

/**
 * Row content of a sidebar item: the icon, then the label, padded by [SidebarItemGap]
 * when an icon precedes it.
 *
 * @param textHasVisualOverflow receives whether the label text overflows.
 */
@Composable
private fun sidebarItemWithTooltipContent(
    modifier: Modifier,
    icon: @Composable ((Dp) -> Boolean),
    text: String,
    textHasVisualOverflow: MutableState<Boolean>
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon must be composed first. Its result decides the label padding, and the Row
        // places it at the start.
        val precededByIcon = icon(SidebarItemIconSize)
        // The label gets the gap only after a rendered icon, so items without an icon align their
        // text with the row start.
        val contentModifier = if (precededByIcon) Modifier.padding(start = SidebarItemGap) else Modifier
        // Remembered so the overflow callback stays the same across recompositions
        val onOverflow = remember {
            { overflow: Boolean -> textHasVisualOverflow.setSidebarItemWithTooltipOverflow(overflow) }
        }
        SidebarItemText(text, contentModifier, onOverflow)
    }
}

/**
 * Overflow callback of the separator label.
 */
private inline fun sidebarSeparatorOverflowChanged(
    textHasVisualOverflow: MutableState<Boolean>,
    overflow: Boolean,
) = textHasVisualOverflow.setSidebarSeparatorOverflow(overflow)

/** Current label overflow state of the separator. */
private inline val MutableState<Boolean>.sidebarSeparatorOverflow: Boolean get() = value

/**
 * Writing the state recomposes whatever reads sidebarSeparatorOverflow. Writing the same value
 * again does not trigger recomposition.
 */
private inline fun MutableState<Boolean>.setSidebarSeparatorOverflow(value: Boolean) {
    this.value = value
}
