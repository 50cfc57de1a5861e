/*
 * Turns show-about request entities into navigation: a coroutine started when the worker is
 * constructed watches these entities and has the main window manager open the settings screen for
 * each one.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The watcher runs in the given scope, so cancelling that scope stops requests from being handled.
 */
internal class ShowAboutWorker(scope: CoroutineScope, private val mainWindowManager: MainWindowManager) {
    init {
        // Each show-about request opens the main window on the About settings tab.
        scope.launch {
            ShowAboutRequestEntity.each().launchOnEach {
                it.useEntity {
                    mainWindowManager.showMainWindow(Screen.Settings(SettingsTabs.About))
                }
            }
        }
    }
}
