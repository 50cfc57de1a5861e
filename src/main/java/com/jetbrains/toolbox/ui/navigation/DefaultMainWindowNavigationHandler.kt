/*
 * Maps a navigation URI's authority to a Screen and, when one matches, opens the main window on it
 * from a coroutine in the supplied scope; unknown authorities are ignored.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.navigation.MainWindowNavigationHandler
import com.jetbrains.toolbox.ui.window.MainWindowManager

import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DefaultMainWindowNavigationHandler(
    private val mainWindow: MainWindowManager,
    private val scope: CoroutineScope,
) : MainWindowNavigationHandler {
    override fun handle(uri: URI) {
        val screen = uri.parse() ?: return
        scope.launch {
            mainWindow.showMainWindow(screen)
        }
    }

    /**
     * For providers, the path minus its leading slash becomes the provider id: /abc gives abc,
     * while a null, "/" or blank path gives null.
     */
    private fun URI.parse(): Screen? {
        return when (authority) {
            "tools" -> Screen.Main
            "recents" -> Screen.Recents
            "providers" -> (path ?: "").removePrefix("/").takeIf { it.isNotBlank() }?.let { Screen.GatewayProvider(DevEnvironmentProviderId(it)) }
            "plugins" -> Screen.GatewayPlugins
            "whats-new" -> Screen.WhatsNewInApp
            "jba" -> Screen.RhizomeBacked("jba-screen")
            else -> null
        }
    }
}
