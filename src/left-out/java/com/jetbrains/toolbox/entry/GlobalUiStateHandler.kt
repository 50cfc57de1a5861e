/*
 * Reacts to each global modal UI state by driving the Toolbox navigator: a modal state opens its
 * matching screen, and a return to Normal steps back to the screen shown before it. The handler
 * keeps the last state it saw in a shared reference, so the back step only happens when leaving a
 * non-Normal state. Errors while navigating are logged at debug level and not rethrown.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.ui.TrayIcon
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import org.tinylog.kotlin.Logger

internal class GlobalUiStateHandler(
    private val previousState: Ref.ObjectRef<UIModalState>,
    private val ui: ToolboxUi,
    private val trayIcon: TrayIcon
) {
    @Throws(CancellationException::class)
    suspend fun invoke(state: UIModalState): Unit {
        Logger.info("Global UI state change ${previousState.element} -> $state")
        try {
            when {
                // Return to Normal from a modal state, by restoring the previous screen
                state == UIModalState.Normal -> if (previousState.element != UIModalState.Normal) {
                    ui.navigator.back(true)
                }

                // Show a modal page
                state is UIModalState.LicenseAgreement -> {
                    ui.navigator.navigate(Screen.LicenseAgreement(state.licenseAgreement, state.toolName))
                }

                state is UIModalState.FeedjetItem ->
                    navigateAndShow(ui, Screen.ProposeInstall(state.toolBuild), trayIcon)

                state is UIModalState.Progress -> ui.navigator.navigate(Screen.ModalAction(state.message))
                state is UIModalState.CandidateEnterpriseConfig ->
                    navigateAndShow(ui, Screen.ProposeEnterpriseConfig(state.config), trayIcon)

                state is UIModalState.CandidateEnterpriseConfigAndCodeWithMeConnection ->
                    navigateAndShow(ui, Screen.ProposeEnterpriseConfig(state.config, true), trayIcon)

                state is UIModalState.EnterpriseProxySettingsConfiguration ->
                    navigateAndShow(ui, Screen.EnterpriseProxySettingsConfiguration(state.configURL), trayIcon)
            }
        } catch (t: Exception) {
            Logger.debug(t, "Failed to switch window state")
        } finally {
            // This is recorded even when navigation throws or no branch matches, so the next call
            // always compares against this state.
            previousState.element = state
        }
    }
}
