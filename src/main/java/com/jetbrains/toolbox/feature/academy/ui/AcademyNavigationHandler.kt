/*
 * Sends every incoming URI to the main window's "learn" screen; nothing in the URI changes where
 * it goes.
 */
package com.jetbrains.toolbox.feature.academy.ui

import com.jetbrains.toolbox.platform.navigation.MainWindowNavigationHandler
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.window.MainWindowManager
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AcademyNavigationHandler(
    private val mainWindow: MainWindowManager,
    private val scope: CoroutineScope
) : MainWindowNavigationHandler {

    override fun handle(uri: URI) {
        // The window is shown from a coroutine launched in the injected scope, so handle returns
        // without waiting for it.
        scope.launch {
            mainWindow.showMainWindow(Screen.RhizomeBacked("learn"))
        }
    }
}
