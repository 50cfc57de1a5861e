package com.jetbrains.toolbox

import com.jetbrains.app.os.Os
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.SignatureManager
import com.jetbrains.toolbox.fus.FusAssistantProvider
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.provider.ProductLicenseProvider
import com.jetbrains.toolbox.validation.validatedAndSorted
import kotlin.coroutines.CoroutineContext
import kotlin.time.Clock
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import okio.Path
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

// Definitions of the core Koin module.

private fun createApplicationsRefresher(scope: Scope, parametersHolder: ParametersHolder): ApplicationsRefresher {
    return ApplicationsRefresherImpl(scope.get<StorageManager>(), scope.get<Clock>(), {
        // The step list is resolved through a lambda, so steps are looked up on each call rather
        // than when the refresher is built. The order comes from validatedAndSorted, not from
        // registration order.
        validatedAndSorted(scope.getAll<ApplicationsRefreshStep>())
    }, scope.get<CoroutineScope>(), scope.get<IDESMetrics>() )
}

private fun createExeIconProvider(scope: Scope, parametersHolder: ParametersHolder): ExeIconProvider {
    return ExeIconProviderImpl(scope.get<ImageCache>())
}

private fun createEndUserAgreementManager(scope: Scope, parametersHolder: ParametersHolder): EndUserAgreementManager {
    // JavaPreferences is passed directly as an object and is not resolved from the scope.
    return EndUserAgreementManagerImpl(scope.get<EuaConfig>(), JavaPreferences)
}

private fun createStatisticsManager(scope: Scope, parametersHolder: ParametersHolder): StatisticsManagerImpl {
    return StatisticsManagerImpl(
        scope.get<OSIntegrationManager>(),
        scope.get<SettingsManager>(),
        scope.get<DiskUsageManager>(),
        // resolved lazily on first use
        scope.inject(),
        scope.get<ToolLauncher>(),
        scope.get<JetBrainsAnalytics>(),
        scope.get<BackgroundTaskScheduler>(),
        scope.get<ExitTrigger>(),
        scope.get<CoroutineScope>()
    )
}

private fun createFeatureUsageLogger(scope: Scope, parametersHolder: ParametersHolder): FeatureUsageLogger {
    // Resolving FeatureUsageLogger builds JetBrainsAnalytics and hands out its logger, so both
    // share one logging instance.
    return scope.get<JetBrainsAnalytics>().logger
}

private fun createJetBrainsAnalytics(scope: Scope, parametersHolder: ParametersHolder): JetBrainsAnalytics {
    // Both event logs live under toolboxDataLocation/statistics, for example statistics/events.log
    // and statistics/sent-events.log.
    val statisticsLocation: Path = scope.get<WellKnownPaths>().toolboxDataLocation.resolve("statistics")
    return JetBrainsAnalyticsImpl(
        deviceId = deviceId(),
        eventsLogLocation = statisticsLocation.resolve("events.log"),
        sentEventsLogLocation = statisticsLocation.resolve("sent-events.log"),
        settingsManager = scope.get<SettingsManager>(),
        downloadManager = scope.get<DownloadManager>(),
        storageManager = scope.get<StorageManager>(),
        themeManager = scope.get<ThemeManager>(),
        eventLog = null,
        intelliJSplitModeHelper = scope.get<IntelliJSplitModeHelper>(),
        keychain = scope.get<Keychain>(),
        fileSystem = scope.get<FileSystem>(),
        currentOs = scope.get<Os>(),
        fusAssistantProvider = scope.getAll<FusAssistantProvider>(),
        productLicenseProvider = scope.get<ProductLicenseProvider>(),
        defaultDispatcher = scope.get<CoroutineScope>() 
    )
}

private fun createFusAssistantProvider(scope: Scope, parametersHolder: ParametersHolder): FusAssistantProviderImpl {
    // This calls deviceId() just as the analytics definition does, instead of taking it from
    // JetBrainsAnalytics.
    return FusAssistantProviderImpl(deviceId(), scope.get<DownloadManager>())
}

private fun createIntellijPreferenceManager(scope: Scope, parametersHolder: ParametersHolder): IntellijPreferenceManager {
    return IntellijPreferenceManager(scope.get<CoroutineScope>())
}

private fun createNotifications(scope: Scope, parametersHolder: ParametersHolder): Notifications {
    // This needs a CoroutineContext bound under the "rhizome" qualifier. Koin fails resolution if
    // no such binding exists.
    return NotificationsImpl(scope.get<CoroutineContext>(named("rhizome")))
}

private fun createSignatureManager(scope: Scope, parametersHolder: ParametersHolder): SignatureManager {
    return SignatureManager()
}

private fun createRemoteOs(scope: Scope, parametersHolder: ParametersHolder): RemoteOs {
    // This when has no else branch, so adding a value to Os stops compilation here until it is
    // mapped to a RemoteOs.
    return when (scope.get<Os>()) {
        Os.Windows -> RemoteOs.Windows
        Os.Linux -> RemoteOs.Linux
        Os.Mac -> RemoteOs.MacOs
    }
}

private fun createMonotonicTimeSource(scope: Scope, parametersHolder: ParametersHolder): TimeSource.Monotonic {
    // This returns the shared TimeSource.Monotonic object, which holds no per-instance state.
    return TimeSource.Monotonic
}

private fun createI18nManager(scope: Scope, parametersHolder: ParametersHolder): I18nManagerImpl {
    return I18nManagerImpl(scope.get<SettingsManager>(), scope.get<CoroutineScope>())
}
