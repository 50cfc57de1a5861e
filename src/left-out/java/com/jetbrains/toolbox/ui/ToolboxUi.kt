/*
 * Builds the Compose content for the tray widget and the full window, choosing what to draw from
 * the current Screen. The class gets its managers through the constructor and tags the supplied
 * coroutine scope with a name. A private helper resolves a remote environment screen to its view
 * manager before running composable content. When the environment cannot be resolved, the helper
 * shows a snackbar from that scope and navigates back.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.services.TrayIconManager
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.Koin

class ToolboxUi(
    private val applicationsRefresher: ApplicationsRefresher,
    internal val osIntegrationManager: OSIntegrationManager,
    private val snackbarManager: SnackbarManager,
    private val settingsManager: SettingsManager,
    internal val statisticsManager: StatisticsManager,
    private val environmentManager: DevEnvironmentManager,
    internal val windowManager: WindowManager,
    internal val providerViewManager: ProviderViewManager,
    internal val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    private val toolViewManager: ToolViewManager,
    internal val toolboxAppViewManager: ToolboxAppViewManager,
    internal val projectViewManager: ProjectViewManager,
    private val screenManager: ScreenManager,
    private val lifecycleTracker: AppLifecycleTracker,
    private val visibilityManager: EnvironmentVisibilityManager,
    coroutineScope: CoroutineScope,
    private val koin: Koin,
    private val trayIconManager: TrayIconManager,
) {
    /**
     * Adding a CoroutineName gives a new scope whose coroutines carry the name "Toolbox UI". The
     * given scope's Job is kept, so cancelling the given scope still cancels work launched here.
     */
    internal val coroutineScope = coroutineScope + CoroutineName("Toolbox UI")

    /**
     * Runs block with the screen's environment id and view manager and returns its result. It
     * falls back to orElse when the id is null, when the factory returns no manager, or when block
     * itself returns null. If orElse is also absent, the result is null.
     */
    @Composable
    private fun <T> withEnvironmentManagerOrElse(
        screen: Screen.RemoteEnvironmentScreen,
        block: @Composable (DevEnvironmentId, EnvironmentViewManager) -> T,
        orElse: (@Composable () -> T)? = null,
    ): T? {
        val environmentId = screen.devEnvironmentId

        var value: T? = null

        if (environmentId != null) {
            val environmentViewManager = environmentViewManagerFactory.create(environmentId)
            if (environmentViewManager == null) {
                // The environment is unknown: report it and leave the screen.
                coroutineScope.launch {
                    // The snackbar call runs in a launched coroutine outside the composable body,
                    // so this composition does not wait for it.
                    snackbarManager.showSnackbar(
                        snackbarManager.environmentNotAvailable(screen.devEnvironmentId.toString())
                    )
                }

                // Reading LocalNavigator.current needs a composable context, which is one reason
                // this helper is marked @Composable.
                LocalNavigator.current.back()
            } else {
                value = block(environmentId, environmentViewManager)
            }
        }

        // For example, with a known environment where block returns null and orElse is given, the
        // caller gets orElse's value. With an unknown environment, orElse still runs after back()
        // is called.
        return value ?: orElse?.let { it() }
    }

    @Composable
    fun TrayWidgetContent(screen: Screen?) {
        // The when has only an else branch, so every screen, including null, shows the same
        // welcome text.
        NotificationOverlayContainer(NotificationsPlacement.BelowContent, 3) {
            when (screen) {
                else -> Text("Tray: welcome screen")
            }
        }
    }

    /**
     * Notifications are drawn over the content here. Any screen not matched by a branch below gets
     * an empty state titled "Welcome to Toolbox".
     */
    @Composable
    fun FullWindowContent(screen: Screen) {
        NotificationOverlayContainer(NotificationsPlacement.OverContent, 6) {
            when (screen) {
                is Screen.SettingsScreen -> {
                    // Each settings row appears only when the screen carries a non-null value for
                    // it, because ?.let skips null. A section can therefore render with no rows.
                    SettingsSection("Remote Environments") {
                        screen.restorable?.let { Checkbox(it, viewgroup) }
                    }
                    SettingsSection("Connections") {
                        screen.cloudAutoconnects?.let { Checkbox(it, viewgroup) }
                    }
                    SettingsSection("Appearance") {
                        screen.theme?.let { ChoosableList(it, viewgroup) }
                    }
                }

                is Screen.WelcomeScreen -> Text("Welcome Screen")

                is Screen.EnvironmentsScreen -> Row(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // The Row fills all available space and currently holds only the vertical tab
                    // bar.
                    EnvironmentsVerticalTabBar()
                }

                is Screen.NewRemoteEnvironmentScreen -> {
                    Text("Add environment screen")
                }

                else -> EmptyState(
                    title = "Welcome to Toolbox"
                )
            }
        }
    }
}
