/*
 * Feeds the application's shared services into Compose as composition locals and, when an internal
 * setting allows it, watches for slow UI frames. It extends CommonComposeSetupBase by overriding
 * two members: extraLocals, a StateFlow holding the array of provided values, and extraBlock, a
 * composable. Most constructor arguments are only captured by the lambda that builds that array.
 * settingsManager and statisticsManager are kept as properties because extraBlock also reads
 * settings and logs freeze counters through them.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.platform.ui.images.impl.ImageIdResolver
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidator
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.actions.DirectShortcutResolver
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.LocalExternalResourceLoader
import org.jetbrains.crystal.WindowContainerSizeFixer
import org.tinylog.kotlin.Logger

internal class CommonComposeSetup(
    themeManager: ThemeManager,
    applicationsRefresher: ApplicationsRefresher,
    accountManager: AccountManager,
    osIntegrationManager: OSIntegrationManager,
    urlHandler: UrlHandler,
    windowManager: WindowManager,
    dialogManager: DialogManagerImpl,
    notificationManager: NotificationManagerImpl,
    private val settingsManager: SettingsManager,
    storageManager: StorageManager,
    downloadManager: DownloadManager,
    private val statisticsManager: StatisticsManager,
    enterpriseConfigManager: EnterpriseConfigManager,
    enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
    shellLaunchersDirectoryManager: ShellLaunchersDirectoryManager,
    shellLauncherNameValidator: ShellLauncherNameValidator,
    i18nManager: I18nManager,
    exitTrigger: ExitTrigger,
    entityRendererHelper: EntityRendererHelper,
    imageIdResolver: ImageIdResolver,
    lifecycleTracker: AppLifecycleTracker,
    directShortcutResolver: DirectShortcutResolver,
) : CommonComposeSetupBase(
    settingsManager,
    themeManager,
    i18nManager,
    entityRendererHelper,
    imageIdResolver,
    directShortcutResolver
) {

    /**
     * The lambda ignores both combined values, so a change in dark theme or settings rebuilds the
     * same list. Each rebuild creates new ComposeUrlHandler and ResourceLoader wrappers, while the
     * other entries reuse the instances passed to the constructor. Setting
     * LocalMinimumInteractiveComponentEnforcement to false stops Material components from padding
     * themselves out to the minimum touch-target size.
     */
    override val extraLocals: StateFlow<Array<ProvidedValue<*>>> = combineStates(
        themeManager.isDarkTheme(), settingsManager.settings
    ) { _, _ ->
        arrayOf(
            LocalApplicationsRefresher provides applicationsRefresher,
            LocalAccountManager provides accountManager,
            LocalOsIntegration provides osIntegrationManager,
            LocalUriHandler provides ComposeUrlHandler(urlHandler),
            LocalStorageManager provides storageManager,
            LocalWindowManager provides windowManager,
            LocalDialogManager provides dialogManager,
            LocalNotificationManager provides notificationManager,
            LocalExternalResourceLoader provides ResourceLoader(downloadManager),
            LocalStatisticsManager provides statisticsManager,
            LocalEnterpriseConfigManager provides enterpriseConfigManager,
            LocalEnterpriseToolboxSettingsProvider provides enterpriseToolboxSettingsProvider,
            LocalMinimumInteractiveComponentEnforcement provides false,
            LocalShellLaunchersDirectoryManager provides shellLaunchersDirectoryManager,
            LocalShellLauncherNameValidator provides shellLauncherNameValidator,
            LocalExitTrigger provides exitTrigger,
            LocalLifecycleTracker provides lifecycleTracker,
        )
    }

    @Composable
    override fun extraBlock() {
        // This is collected as Compose state, so flipping the internal flag recomposes this block.
        // When the flag turns false, the branch below leaves composition and its LaunchedEffect
        // coroutine is cancelled, which stops detection.
        val frameFreezeDetectEnabled by settingsManager.settings.mapState { it.internal.frameFreezeDetectEnabled }
            .collectAsState()
        if (frameFreezeDetectEnabled) {
            // Composition locals can only be read in composable scope, so the navigator and the
            // window name are captured here once for use inside the effect's coroutine.
            val navigator = LocalNavigator.current
            val windowId = LocalWindowId.current.name
            // A constant Unit key means the loop starts once each time the branch enters
            // composition and is not restarted on recomposition.
            LaunchedEffect(Unit) {
                // The first frame only sets a baseline timestamp, so no duration is ever measured
                // against zero.
                var lastFrameTime = withFrameNanos { it }
                // This loops until the effect is cancelled; each withFrameNanos suspends until the
                // next frame and hands over that frame's time in nanoseconds.
                while (true) {
                    withFrameNanos {
                        // Frames taking longer than 100 ms are reported as UI freezes
                        val frameDurationMs = ((it - lastFrameTime) / 1_000_000).toInt()
                        // Integer division truncates: a gap of 150_400_000 ns gives 150 ms and is
                        // reported, while 100_999_999 ns gives 100 ms and is not.
                        if (frameDurationMs > 100) {
                            // simpleName is null for anonymous classes, so the counter receives
                            // orEmpty() while the log message may print null.
                            val screenName = navigator.current.value::class.simpleName
                            Logger.warn("Screen $screenName frozen for $frameDurationMs ms")
                            statisticsManager.logger.log(
                                Fus.Counters.UI.freeze,
                                frameDurationMs.toLong(),
                                screenName.orEmpty(),
                                windowId
                            )
                        }
                        // Moving the baseline every frame makes each delta the gap between two
                        // consecutive frames, not the time since the loop started.
                        lastFrameTime = it
                    }
                }
            }
        }
        // This is composed on every call, whether or not freeze detection is enabled.
        WindowContainerSizeFixer()
    }
}
