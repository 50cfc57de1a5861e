/*
 * Handles UI events that need a snackbar or a settings screen. Proxy credential and in-app
 * notification events each start a coroutine in the listener scope, so invoke returns without
 * waiting for the user to answer the snackbar. The two screen events navigate directly, and any
 * other event is ignored.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.SnackbarResult
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UiEventHandler(
    private val listenerScope: CoroutineScope,
    private val ui: ToolboxUi,
    private val snackbarManager: SnackbarManager,
    private val selfSettingsManager: SettingsManagerImpl,
) {
    @Throws(CancellationException::class)
    suspend fun invoke(event: UIEvent): Unit {
        when (event) {
            is UIEvent.ProxyCredentialsRequired -> listenerScope.launch() {
                val snackbarInfo = snackbarManager.editProxySettings(event.proxyUrl)
                val result = snackbarManager.showSnackbar(snackbarInfo)
                // The primary action turns the proxy off by copying the settings with its type set
                // to Disabled. The secondary action opens Settings at the proxy form field. Any
                // other result changes nothing.
                if (result == SnackbarResult.PrimaryAction) {
                    selfSettingsManager.updateSettings { it.copy(proxy = it.proxy.copy(type = ProxyType.Disabled)) }
                } else if (result == SnackbarResult.SecondaryAction) {
                    ui.navigator.navigate(Screen.Settings(formField = FormFields.Proxy))
                }
            }
            is UIEvent.InAppNotification -> listenerScope.launch() {
                val snackbarInfo = snackbarManager.inAppNotification(event.message)
                snackbarManager.showSnackbar(snackbarInfo)
            }
            is UIEvent.OpenLeftoversIDEDirectories -> ui.navigator.navigate(Screen.LeftoverIDEDirectories)
            is UIEvent.OpenSettings -> ui.navigator.navigate(Screen.Settings())
            else -> {}
        }
    }
}
