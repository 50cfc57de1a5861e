package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import java.util.concurrent.ConcurrentHashMap

/**
 * Provides access to navigator instances for specific window IDs.
 * Ensures that for each [WindowId], there is exactly one navigator instance.
 */
class NavigatorFactory(
    private val screenManager: ScreenManager,
    private val storageManager: StorageManager,
    private val navigationStackStorage: NavigationStackStorage,
    private val statisticsManager: StatisticsManager
) {
    private val navigators = ConcurrentHashMap<WindowId, Navigator>()

    /**
     * Gets or creates a navigator for the given window ID.
     *
     * @param windowId The ID of the window for which to get a navigator
     * @param initialScreen Optional initial screen to show when creating a new navigator
     * @return The navigator instance for the given window ID
     */
    fun createNavigator(windowId: WindowId, initialScreen: Screen?): Navigator {
        // Kotlin's getOrPut on a ConcurrentMap uses putIfAbsent, so under contention this block
        // may run more than once, but only one navigator is kept per window. An existing navigator
        // is returned as is, and initialScreen is ignored for it.
        val navigator = navigators.getOrPut(windowId) {
            val startScreen = screenManager.initialScreen(initialScreen)
            // The saved stack is restored only when neither the caller nor the screen manager
            // supplies a start screen.
            val restoreStack = initialScreen == null && screenManager.initialScreenOrNull(null) == null
            // The tab is read once, when the navigator is created, and later storage changes do
            // not update it.
            val selectedMainPageTab = storageManager.storage.value.selectedMainPageTab
            NavigatorImpl(
                startScreen,
                initialMainPageTab = selectedMainPageTab,
                callback = {
                    // Log a CLOSE event for the screen being left
                    val from = this.from
                    if (from is Screen.Settings) {
                        // Moving between Settings screens is not a close, so it is not logged.
                        if (to !is Screen.Settings) {
                            statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                                action = FusEnums.UIAction.CLOSE
                                generator = this@NavigatorImpl.generator
                            }
                        }
                    } else if (from is Screen.WhatsNewInAvailableTool) {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            action = FusEnums.UIAction.CLOSE
                            generator = this@NavigatorImpl.generator
                            // The tool and build come from the screen being left.
                            withTool(
                                from.distributionId.toolId,
                                from.distributionId.buildNumber
                            )
                        }
                    } else if (from is Screen.WhatsNewInApp) {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            action = FusEnums.UIAction.CLOSE
                            generator = this@NavigatorImpl.generator
                        }
                    } else if (from is Screen.WhatsNewInCurrentApp) {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            action = FusEnums.UIAction.CLOSE
                            generator = this@NavigatorImpl.generator
                            // This tags the event with the running app's build number.
                            withSelf(
                                Build.buildNumber.value
                            )
                        }
                    } else if (from is Screen.ThirdParty) {
                        // This counter is logged through the plain log overload rather than the
                        // builder form.
                        statisticsManager.logger.log(
                            Fus.Counters.UI.thirdPartySoftware,
                            FusEnums.UIAction.CLOSE, generator
                        )
                    } else if (from is Screen.LeftoverIDEDirectories) {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
                            action = FusEnums.UIAction.CLOSE
                            generator = this@NavigatorImpl.generator
                        }
                    }
                    Unit
                },
                windowId = windowId,
                navigationStackStorage = navigationStackStorage,
                shouldRestore = restoreStack
            )
        }
        // This runs on every call, including when an existing navigator is returned.
        screenManager.resetBlockingScreen(navigator)
        return navigator
    }

    /**
     * Gets all navigators managed by this factory.
     *
     * @return A map of all navigator instances, keyed by window ID
     */
    fun getAllNavigators(): Map<WindowId, Navigator> = navigators.toMap()
}
