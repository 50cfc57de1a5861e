/*
 * Handles main-window URIs whose authority is settings. It reads the tab query parameter to pick a
 * settings tab and the highlight parameter to pick a form field, then opens the main window on
 * that settings screen. The window is opened from a coroutine, so handle returns before the window
 * is shown.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.platform.navigation.MainWindowNavigationHandler
import com.jetbrains.toolbox.platform.navigation.queryParams
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.ui.window.MainWindowManager
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A highlight slug that is not in this map gives no target field.
 */
private val FORM_FIELD_BY_SLUG: Map<String, FormFields> = mapOf(
    "account" to FormFields.Account,
    "proxy" to FormFields.Proxy,
    "shell-scripts" to FormFields.ShellScripts,
    "troubleshooting" to FormFields.Troubleshooting,
    "troubleshoot-login" to FormFields.TroubleshootLogin
)

class SettingsNavigationHandler(
    private val mainWindow: MainWindowManager,
    private val scope: CoroutineScope,
) : MainWindowNavigationHandler {
    override fun handle(uri: URI) {
        if (uri.authority != "settings") return

        val params = uri.queryParams()
        // A missing or unknown tab value opens the Settings tab; for example, tab=help opens
        // About.
        val tab = when (params["tab"]) {
            "account" -> SettingsTabs.Account
            "help" -> SettingsTabs.About
            "internal" -> SettingsTabs.Internal
            else -> SettingsTabs.Settings
        }
        val target = params["highlight"]?.let { FORM_FIELD_BY_SLUG[it] }

        // Launched in the scope because handle is not a suspend function.
        scope.launch {
            mainWindow.showMainWindow(Screen.Settings(tab, target))
        }
    }
}
