/*
 * Exposes the internal settings page to the UI by turning stored settings and the active JBA
 * account into a nullable view state, and writes each UI toggle back through
 * `settingsManager.updateInternalSettings`. The `state` flow is rebuilt whenever either input
 * changes. It also clamps a disallowed tool feed source to production and persists that choice.
 * Setters that touch the feed source, path, URL or plugin source also queue an applications list
 * refresh. All background work runs on the injected coroutine scope through the private `launch`
 * helper.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.HotkeySeparator
import com.jetbrains.toolbox.desktop.hotkeys.format
import com.jetbrains.toolbox.desktop.hotkeys.fromString
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.MarketplaceInstance
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.settings.isStationMode
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.time.Duration

/**
 * Holds no mutable state of its own: every read comes from `settingsManager.settings`, and every
 * handler writes back through it. `accountManager` is used only while building `state`, so it is
 * not kept as a property.
 */
class LocalInternalSettingsViewModel(
    private val settingsManager: SettingsManager,
    private val applicationsRefresher: ApplicationsRefresher,
    private val statisticsManager: StatisticsManager,
    private val snackbarManager: SnackbarManager,
    accountManager: AccountManager,
    private val i18n: I18nManager,
    private val coroutineScope: CoroutineScope,
) : SettingsViewModel.Internal {

    /**
     * Built with `combineStates`, so the mapping below runs once per emission of either the
     * settings flow or the account flag. A missing active account counts as non-internal.
     */
    override val state: StateFlow<SettingsViewState.Internal?> =
        combineStates(settingsManager.settings, accountManager.jba.activeAccount.mapState { it?.isInternal ?: false }) { settings, isInternalJbaAccount ->
            if (!settings.internal.enabled) {
                // A null state means the internal section is turned off, rather than showing a
                // page with default values.
                null
            } else {
                // Station mode controls whether the AI chat hotkey is exposed; when it is off,
                // `aiChatHotkey` is null no matter what is stored.
                val advancedRunOptionsEnabled = settings.internal.isStationMode
                val initialFeedSource = settings.internal.toolFeedSource
                // Sources not allowed for this build/account fall back to production, and the fallback is persisted
                val feedSource = initialFeedSource.takeIf {
                    // The `when` covers every `ToolFeedSource` value with no `else`, so a new enum
                    // value will fail to compile here until it is given an allow rule. For
                    // example, STAGING with a non-internal account gives false, and the elvis
                    // picks PRODUCTION.
                    when (it) {
                        ToolFeedSource.STAGING -> isInternalJbaAccount
                        ToolFeedSource.FILE, ToolFeedSource.URL -> Build.allowChangingFeedSource
                        ToolFeedSource.PRODUCTION -> true
                    }
                } ?: ToolFeedSource.PRODUCTION
                // Writing from inside the mapping persists the fallback and schedules a refresh.
                // Once the stored source reads PRODUCTION, this comparison is equal, so the write
                // happens only once per disallowed value and does not loop.
                if (feedSource != initialFeedSource) {
                    onToolFeedSourceChange(feedSource)
                }

                SettingsViewState.Internal(
                    welcome = settings.internal.welcome,
                    showHiddenTools = settings.internal.showHiddenTools,
                    gateway = settings.internal.gateway,
                    enableDevcontainersIntegration = settings.internal.enableDevcontainersIntegration,
                    showAiChat = settings.internal.showAiChat,
                    mcpHub = settings.internal.mcpHub,
                    mcpStationConnect = settings.internal.mcpStationConnect,
                    mcpKitchenSink = settings.internal.mcpKitchenSink,
                    authServiceUrl = settings.internal.authServiceUrl,
                    browserIntegration = settings.internal.browserIntegration,
                    isStatisticsEnabled = settings.statistics.enabled,
                    frameFreezeDetectEnabled = settings.internal.frameFreezeDetectEnabled,
                    additionalLatency = settings.internal.additionalNetworkLatency,
                    showBandwidthUsage = settings.internal.showBandwidthUsage,
                    logTransportMetrics = settings.internal.logTransportMetrics,
                    multiWindowMode = settings.internal.multiWindowMode,
                    aiChatHotkey = if (advancedRunOptionsEnabled) {
                        // Parses the stored string written by `onAiChatHotkeyChange`, which uses
                        // `Hotkey.format` with the plus separator.
                        Hotkey.fromString(settings.internal.aiChatHotkey)
                    } else null,
                    newEnvironmentFormBusyExtensionTime = settings.internal.newEnvironmentFormBusyExtensionTime,
                    stagingAsFeedSourceAllowed = isInternalJbaAccount,
                    toolFeedSource = feedSource,
                    toolFeedPath = settings.internal.toolFeedFilePath.takeIf {
                        // Returns null when the build forbids changing the feed, so the UI gets no
                        // path to show even if one is stored.
                        Build.allowChangingFeedSource
                    },
                    toolFeedUrl = settings.internal.toolFeedUrl.takeIf {
                        // Same build gate as the file path: a stored URL is hidden unless the
                        // build allows a custom feed.
                        Build.allowChangingFeedSource
                    },
                    advancedIDEDirectoryManagementEnabled = settings.internal.advancedIDEDirectoryManagementEnabled,
                    enableLicenseUI = settings.internal.enableLicenseUI,
                    enableInstantUpdate = settings.internal.enableInstantUpdate,
                    useModernClientConnectionFlow = settings.internal.useModernClientConnectionFlow,
                    useSymmetricalAnimatedBorderStyle = settings.internal.useSymmetricalAnimatedBorderStyle,
                    highlightRecompositions = settings.internal.highlightRecompositions,
                    pluginsSource = settings.internal.pluginsSource.takeIf {
                        // The stored moniker is resolved to a `MarketplaceInstance` by exact
                        // moniker match. The result is null either when the build forbids changing
                        // the source or when no instance has that moniker.
                        Build.allowChangingFeedSource
                    }?.let { _ ->
                        MarketplaceInstance.values.firstOrNull { it.moniker == settings.internal.pluginsSource }
                    },
                    enableJbidesRdIntegration = settings.internal.enableJbidesRdIntegration,
                    detectToolsFreezes = settings.internal.detectToolsFreezes,
                    daemonSshClient = settings.internal.useDaemonSshClient,
                    academyTab = settings.internal.academyTab,
                    useNextGenWidget = settings.internal.useNextGenWidget,
                )
            }
        }

    /**
     * Records only a feature-usage counter event for expanding the internal section; no settings
     * change.
     */
    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.EXPAND_SECTION
            generator = eventGenerator
            section = FusEnums.SelfSettingsSection.INTERNAL
        }
    }

    /**
     * Like most handlers below, this copies the current internal settings with one field replaced
     * and hands the copy to `updateInternalSettings`. No refresh or other side effect follows.
     */
    override fun onAnimatedBorderStyleChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(
                useSymmetricalAnimatedBorderStyle = value,
            )
        }
    }

    override fun onHighlightRecompositionsChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(
                highlightRecompositions = value,
            )
        }
    }

    override fun onAdditionalLatencyChange(value: Duration) {
        settingsManager.updateInternalSettings {
            it.copy(
                additionalNetworkLatency = value,
            )
        }
    }

    override fun onWelcomeChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(
                welcome = value,
            )
        }
    }

    override fun onBrowserIntegrationChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(
                browserIntegration = value,
            )
        }
    }

    override fun onFrameFreezeDetectChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(
                frameFreezeDetectEnabled = value,
            )
        }
    }

    override fun onShowHiddenToolsChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(
                showHiddenTools = value,
            )
        }
    }

    override fun onGatewayIntegrationChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(
                gateway = value,
            )
        }
    }

    override fun onDevcontainersIntegrationChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(
                enableDevcontainersIntegration = value,
            )
        }
    }

    override fun onAiChatChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(
                showAiChat = value,
            )
        }
    }

    override fun onMcpHubChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(
                mcpHub = value,
            )
        }
    }

    /**
     * Unlike the boolean toggles, this stores an Int as given, with no range check here.
     */
    override fun onMcpStationConnectChange(value: Int) {
        settingsManager.updateInternalSettings {
            it.copy(
                mcpStationConnect = value,
            )
        }
    }

    override fun onMcpKitchenSinkChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(
                mcpKitchenSink = value,
            )
        }
    }

    /**
     * A null value is passed straight into the copy, so clearing the field stores null.
     */
    override fun onAuthServiceUrlChange(value: String?) {
        settingsManager.updateInternalSettings {
            it.copy(
                authServiceUrl = value,
            )
        }
    }

    override fun onShowBandwidthUsageChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(
                showBandwidthUsage = value,
            )
        }
    }

    override fun onLogTransportMetricsChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(
                logTransportMetrics = value,
            )
        }
    }

    override fun onMultiWindowModeChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(
                multiWindowMode = value,
            )
        }
    }

    override fun onAdvancedIDEDirectoryManagementChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(
                advancedIDEDirectoryManagementEnabled = value,
            )
        }
    }

    override fun onEnableLicenseUIChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(
                enableLicenseUI = value,
            )
        }
    }

    /**
     * Stores only the flag; no update is triggered from here.
     */
    override fun onEnableInstantUpdate(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(
                enableInstantUpdate = value,
            )
        }
    }

    override fun onUseModernClientConnectionFlowChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(
                useModernClientConnectionFlow = value,
            )
        }
    }

    /**
     * Stores the hotkey as text joined with the plus separator; the `state` mapping parses it back
     * with `Hotkey.fromString`. A null hotkey is passed to `format` unchanged.
     */
    override fun onAiChatHotkeyChange(value: Hotkey?) {
        settingsManager.updateInternalSettings {
            it.copy(
                aiChatHotkey = Hotkey.format(value, HotkeySeparator.Plus),
            )
        }
    }

    /**
     * Also called from the `state` mapping when it forces PRODUCTION, so the fallback follows the
     * same write-and-refresh path as a user choice.
     */
    override fun onToolFeedSourceChange(value: ToolFeedSource) {
        settingsManager.updateInternalSettings {
            it.copy(
                toolFeedSource = value,
            )
        }
        // The refresh is queued only after the settings write has been issued, and it runs on the
        // injected scope. The reason passed is `USER_REQUEST` with a null argument, even when the
        // call came from the automatic fallback.
        launch { applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST(null)) }
    }

    /**
     * The path is stored as given, with no check that the file exists; the following refresh is
     * what reads the new feed.
     */
    override fun onToolFeedPathChange(value: String) {
        settingsManager.updateInternalSettings {
            it.copy(
                toolFeedFilePath = value,
            )
        }
        launch { applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST(null)) }
    }

    /**
     * Stored as given, with no URL parsing, then a refresh is scheduled like the other feed
     * changes.
     */
    override fun onToolFeedUrlChange(value: String) {
        settingsManager.updateInternalSettings {
            it.copy(
                toolFeedUrl = value,
            )
        }
        launch { applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST(null)) }
    }

    /**
     * Only the moniker is persisted; `state` turns it back into an instance by matching monikers,
     * so instances need distinct monikers for the round trip to work.
     */
    override fun onPluginsSourceChange(value: MarketplaceInstance) {
        settingsManager.updateInternalSettings {
            it.copy(
                pluginsSource = value.moniker,
            )
        }
        launch { applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST(null)) }
    }

    /**
     * Runs `openEventLog` on the injected scope, so the call returns before the log is opened.
     */
    override fun showUnsentStatistics() {
        launch { statisticsManager.openEventLog() }
    }

    /**
     * The snackbar is shown only after `forcedDumpJBAnalytics` returns. If the dump throws, the
     * coroutine ends before any confirmation appears.
     */
    override fun forceSubmitStatistics() {
        launch {
            statisticsManager.forcedDumpJBAnalytics()
            snackbarManager.showSnackbar(snackbarManager.statisticsWasSent())
        }
    }

    /**
     * Stores the duration as given; no lower or upper bound is applied here.
     */
    override fun onNewEnvironmentFormBusyExtensionTimeChange(value: Duration) {
        settingsManager.updateInternalSettings {
            it.copy(
                newEnvironmentFormBusyExtensionTime = value,
            )
        }
    }

    override fun onEnableJbidesRdIntegration(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(
                enableJbidesRdIntegration = value,
            )
        }
    }

    override fun onDetectToolsFreezesChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(
                detectToolsFreezes = value,
            )
        }
    }

    override fun onUseDaemonSshClientChange(value: Boolean) {
        settingsManager.updateInternalSettings {
            it.copy(
                useDaemonSshClient = value,
            )
        }
    }

    /**
     * Same pattern as the other toggles, written in a single expression; the parameter is named
     * `enabled`, not `value`.
     */
    override fun onAcademyTabChange(enabled: Boolean) {
        settingsManager.updateInternalSettings { it.copy(academyTab = enabled) }
    }

    override fun onUseNextGenWidgetChange(enabled: Boolean) {
        settingsManager.updateInternalSettings { it.copy(useNextGenWidget = enabled) }
    }

    /**
     * Every launch in this class goes through this helper onto the constructor's scope, so
     * cancelling that scope stops pending refreshes and statistics work.
     */
    private fun launch(block: suspend CoroutineScope.() -> Unit) {
        coroutineScope.launch(block = block)
    }
}
