package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.settings.Tab
import kotlinx.coroutines.flow.StateFlow

/**
 * Screen history of one window: the current screen, back and forward.
 */
interface Navigator {
    val windowId: WindowId?

    val current: StateFlow<Screen>

    val previousScreen: StateFlow<ScreenWithTitle?>

    val nextScreen: StateFlow<ScreenWithTitle?>

    val currentScreenTitle: StateFlow<LocalizableString>

    /**
     * Opens [screen] on top of the history; the same screen again is ignored unless [force].
     */
    fun navigate(screen: Screen, force: Boolean = false, generator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE)

    /**
     * Shows [screen] in place of the current one, leaving the history as it is.
     */
    fun replace(screen: Screen)

    /**
     * Returns to the previous screen; with [force] the screen left is dropped, not kept for forward.
     */
    fun back(force: Boolean = false, generator: FusEnums.UIGenerator? = FusEnums.UIGenerator.MOUSE)

    fun forward(generator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE)

    fun changeTab(tab: Tab)

    fun setScreenTitle(title: LocalizableString, navigationTitle: LocalizableString)

    fun setCurrentScreenTitle(title: LocalizableString) = setScreenTitle(title, title)
}
