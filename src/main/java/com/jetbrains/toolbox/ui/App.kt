/*
 * Sets up desktop-only UI wiring when App is constructed: unless the environment is headless, it
 * gives localizeHotKeyNames a flow of the UI language setting, then launches a coroutine that sets
 * the app icon and only afterwards calls keepEventQueue.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.desktop.hotkeys.localizeHotKeyNames
import com.jetbrains.toolbox.desktop.setAppIcon
import com.jetbrains.toolbox.desktop.threading.isEnvironmentHeadless
import com.jetbrains.toolbox.desktop.threading.keepEventQueue
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class App(
    settingsManager: SettingsManager,
    coroutineScope: CoroutineScope
) {
    init {
        if (!isEnvironmentHeadless()) {
            localizeHotKeyNames(
                settingsManager.settings.map { it.ui.language },
                coroutineScope,
                Os.current
            )
            // Icons.appIcon is read on the constructing thread before launch, so the coroutine
            // just receives the value.
            val icon = Icons.appIcon
            coroutineScope.launch {
                setAppIcon(icon)
                keepEventQueue(coroutineScope)
            }
        }
    }
}
