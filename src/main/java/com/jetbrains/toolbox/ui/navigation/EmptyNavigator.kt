/*
 * Provides a Navigator that does nothing: every navigation, tab and title call is a no-op. It
 * reports no window id, Main as the current screen, no previous or next screen and an empty title.
 * Since no method here writes to its flows, collectors only ever see these initial values.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.settings.Tab

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object EmptyNavigator : Navigator {
    override fun navigate(screen: Screen, force: Boolean, generator: FusEnums.UIGenerator) = Unit

    override fun replace(screen: Screen) = Unit

    override fun back(force: Boolean, generator: FusEnums.UIGenerator?) {

    }

    override fun forward(generator: FusEnums.UIGenerator) {

    }

    override fun changeTab(tab: Tab) {

    }

    override val windowId: WindowId? = null

    override val current: StateFlow<Screen> = MutableStateFlow(Screen.Main)

    override val previousScreen: StateFlow<ScreenWithTitle?> = MutableStateFlow(null)

    override val nextScreen: StateFlow<ScreenWithTitle?> = MutableStateFlow(null)

    override val currentScreenTitle: StateFlow<LocalizableString> = MutableStateFlow("".notr())

    override fun setScreenTitle(title: LocalizableString, navigationTitle: LocalizableString) {

    }
}
