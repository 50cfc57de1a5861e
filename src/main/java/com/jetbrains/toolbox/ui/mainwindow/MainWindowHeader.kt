/*
 * Builds the main window's header row and installs header content in the window's header slot.
 * MainWindowHeader lays out platform-dependent controls, then the sidebar toggle, the navigation
 * buttons and the title. ProvideMainWindowHeader passes any header composable to the window header
 * content manager, wrapped so that it still sees the current navigator and a default click
 * indication.
 */
package com.jetbrains.toolbox.ui.mainwindow

import androidx.compose.foundation.LocalIndication
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment

import com.jetbrains.app.desktop.compose.LocalWindowHeaderContentManager
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.actions.HamburgerMenu
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.window.WindowHeaderIcon
import com.jetbrains.toolbox.ui.window.WindowHeaderNavigationButtons
import com.jetbrains.toolbox.ui.window.WindowHeaderTitle

import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.layout.SpacedRow

@Composable
public fun MainWindowHeader(screenManager: ScreenManager, onToggleSidebar: () -> Unit) {
    SpacedRow(getUnit(2.5), verticalAlignment = Alignment.CenterVertically) {
        // The window icon shows only on Windows, and the hamburger menu on every OS except macOS,
        // so on Linux the menu appears without the icon.
        if (Os.isWindows()) {
            WindowHeaderIcon()
        }

        if (!Os.isMac()) {
            HamburgerMenu()
        }

        MainWindowSidebarButton(onClick = { onToggleSidebar() })
        WindowHeaderNavigationButtons()
        WindowHeaderTitle(screenManager)
    }
}

@Composable
public fun ProvideMainWindowHeader(header: @Composable () -> Unit) {
    // The header content is composed by the window header manager, so the current navigator is handed over explicitly.
    val navigator = LocalNavigator.current
    LocalWindowHeaderContentManager.current.updateContent {
        // The indication is overridden so header controls use the default press effect, sized by
        // getUnit(0.5).
        CompositionLocalProvider(
            LocalNavigator provides navigator,
            LocalIndication provides rememberDefaultIndication(getUnit(0.5))
        ) {
            header()
        }
    }
}
