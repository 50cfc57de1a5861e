/*
 * Builds the window header's Compose pieces: back and forward buttons, a title row and the app
 * icon. Both navigation buttons read the local navigator's previous or next screen state and are
 * enabled, with a hotkey tooltip, only when that screen exists. Clicking them calls back or
 * forward with MOUSE as the generator. The title row shows the current screen's category name and
 * icon when the screen manager resolves a category, otherwise the navigator's current title.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.app.desktop.compose.interceptPointerEventsLocally
import com.jetbrains.app.desktop.compose.LocalNativeWindowHeaderBridge
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.ui.navigation.navigateBackInHistory
import com.jetbrains.toolbox.ui.navigation.navigateForwardInHistory
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.hotkeys.HotkeyTooltip
import org.jetbrains.crystal.layout.SpacedRow

@Composable
fun WindowHeaderNavigationButtons() {
    val nativeHeaderBridge = LocalNativeWindowHeaderBridge.current
    // With no native header bridge provided, the row uses a plain Modifier; otherwise it wraps the
    // row with interceptPointerEventsLocally for that bridge.
    Row(
        modifier = nativeHeaderBridge?.let { Modifier.interceptPointerEventsLocally(it) } ?: Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Arrangement.Start places Back left of Forward, in this call order.
        BackNavigationButton()
        ForwardNavigationButton()
    }
}

/**
 * Shared by both arrows; callers pass a null tooltip whenever they also pass enabled = false.
 */
@Composable
private fun NavigationButton(iconKey: ImageKey, tooltip: @Composable (() -> Unit)?, enabled: Boolean, onClick: () -> Unit) {
    TooltipArea(tooltip = tooltip) {
        IconButton(iconKey, enabled = enabled, onClick = onClick)
    }
}

@Composable
fun BackNavigationButton() {
    val i18n = localI18n.current
    val navigator = localNavigator.current

    val prevScreen = navigator.previousScreen.collectAsState().value
    val iconKey = GenericImageKeys.arrowLeft
    // Keyed on the navigator so the same click lambda is kept across recompositions and rebuilt
    // only if the navigator instance changes.
    val onClick = remember(navigator) {
        { navigator.back(generator = FusEnums.UIGenerator.MOUSE) }
    }
    // Both the tooltip and enabled depend on prevScreen: on the first screen in history it is
    // null, so the arrow is disabled and gets no tooltip.
    NavigationButton(
        iconKey = iconKey,
        tooltip = if (prevScreen != null) {
            { HotkeyTooltip(i18n.tr("Back to {{screenName}}", "screenName" to prevScreen.navigationTitle.localize(i18n)), navigateBackInHistory) }
        } else null,
        enabled = prevScreen != null,
        onClick = onClick
    )
}

@Composable
fun ForwardNavigationButton() {
    val i18n = localI18n.current
    val navigator = localNavigator.current

    val nextScreen = navigator.nextScreen.collectAsState().value
    val iconKey = GenericImageKeys.arrowRight
    val onClick = remember(navigator) {
        { navigator.forward(generator = FusEnums.UIGenerator.MOUSE) }
    }
    // Mirrors the back button, using nextScreen, forward() and the forward history hotkey.
    NavigationButton(
        iconKey = iconKey,
        tooltip = if (nextScreen != null) {
            { HotkeyTooltip(i18n.tr("Forward to {{screenName}}", "screenName" to nextScreen.navigationTitle.localize(i18n)), navigateForwardInHistory) }
        } else null,
        enabled = nextScreen != null,
        onClick = onClick
    )
}

@Composable
fun WindowHeaderTitle(screenManager: ScreenManager) {
    val i18n = localI18n.current
    val navigator = localNavigator.current

    // Both flows are collected as state, so a change to either recomposes the title row.
    val title by navigator.currentScreenTitle.collectAsState()
    val currentScreen by navigator.current.collectAsState()

    SpacedRow(getUnit(0.75), verticalAlignment = Alignment.CenterVertically) {
        val category = screenManager.resolveScreenCategory(currentScreen)
        // A resolved category's name wins over the screen title, so every screen in one category
        // shows the same header text.
        val titleKey = category?.name ?: title
        val text = titleKey.localize(i18n)
        category?.icon?.let { icon ->
            Icon(icon)
        }
        // Long titles stay on one line and are cut with an ellipsis.
        SecondaryText(
            text = text,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
fun WindowHeaderIcon() {
    // The icon is 2 units wide and has 3 units of padding on every side.
    Icon(
        key = JetBrainsImageKeys.toolbox,
        size = getUnit(2),
        modifier = Modifier.padding(getUnit(3))
    )
}
