/*
 * Declares the contract behind the settings screen: a top-level state flow plus one sub-model per
 * section, each exposing its own state flow and change callbacks that the UI invokes. Several
 * sections are nullable and may be absent, so callers must check them before use.
 * Proxy.Transactional adds save and reset so edits can be held back and then committed or
 * discarded. Advanced carries fixed lists of the logging levels and HTTP verbosity values to
 * choose from.
 */
package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.app.daemon.openssh.SshExecutable
import com.jetbrains.app.network.PortRange
import com.jetbrains.toolbox.accounts.GoogleAccountProvider
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UITab
import com.jetbrains.toolbox.gateway.MarketplaceInstance
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.settings.BackgroundEffects
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.settings.ToolFeedSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.Level
import kotlin.time.Duration

interface SettingsViewModel {
  val state: StateFlow<SettingsViewState>

  /**
   * The nullable sections (about, accounts, appearance, plugins, internal) may be missing from an
   * implementation, so UI code has to null-check them; tools, proxy and advanced have non-null
   * types.
   */
  val about: About?

  val accounts: Accounts?
  val appearance: Appearance?
  val tools: Tools
  val proxy: Proxy
  val plugins: Plugins?
  val advanced: Advanced
  val internal: Internal?

  fun onTabSwitch(tabTo: UITab, uiGenerator: UIGenerator)

  fun onShowLogFilesClick()

  interface About {
    val state: AppVersionState
    fun onLinkClick(link: String)
    fun onShowLogFilesClick()
    // Returns the launched Job, so the caller can join it to wait for log collection to finish, or
    // cancel it.
    fun onCollectLogFilesClick(): Job
    fun onThirdPartyLinkClick()
  }

  interface AboutEnvironment {
    val state: StateFlow<AboutEnvironmentState>
  }

  interface Accounts {
    val state: StateFlow<SettingsViewState.Accounts>
    /**
     * A SharedFlow of Unit carries bare events with no payload and, unlike the StateFlows here,
     * has no value property to read.
     */
    val loggedInAutomatically: SharedFlow<Unit>
    val jbaSignUpUrl: StateFlow<String>

    fun onCreateAccountClicked()
    fun leaveEnterprise()
    fun login()
    fun logout()
    fun cancelLogin()

    fun startTroubleshooting()
    fun endTroubleshooting()

    val googleAccountProvider: GoogleAccountProvider;
  }

  interface Appearance {
    val state: StateFlow<SettingsViewState.Appearance>

    fun onLanguageChange(language: UILanguage)
    fun onRegionChange(region: UIRegion)
    fun onThemeChange(option: Theme)
    fun onBackgroundEffectsChange(option: BackgroundEffects)
    fun onAutostartChange(enabled: Boolean)
    fun onStartMenuShortcutChange(enabled: Boolean)
    fun onUpdateAppAutomaticallyChange(enabled: Boolean)
    fun onAnonymousStatisticsChange(enabled: Boolean)
    fun onHotkeyValueChanged(hotkey: Hotkey?)
    fun onScaleChange(scale: Float)
  }

  interface Internal {
    /**
     * The state inside the flow is itself nullable, on top of the section being nullable, so both
     * levels need a check.
     */
    val state: StateFlow<SettingsViewState.Internal?>

    fun onToolFeedSourceChange(source: ToolFeedSource)
    fun onToolFeedPathChange(path: String)
    fun onToolFeedUrlChange(url: String)
    fun onPluginsSourceChange(source: MarketplaceInstance)
    fun onSectionExpand(uiGenerator: UIGenerator)

    /** Switches new design animation. */
    fun onAnimatedBorderStyleChange(enabled: Boolean)
    fun onHighlightRecompositionsChange(enabled: Boolean)
    fun onWelcomeChange(enabled: Boolean)
    fun onShowHiddenToolsChange(enabled: Boolean)
    fun onGatewayIntegrationChange(enabled: Boolean)
    fun onDevcontainersIntegrationChange(enabled: Boolean)
    fun onAiChatChange(enabled: Boolean)
    fun onMcpHubChange(enabled: Boolean)
    /**
     * Unlike its Boolean neighbours, this toggle takes an Int.
     */
    fun onMcpStationConnectChange(enabled: Int)
    fun onMcpKitchenSinkChange(enabled: Boolean)
    fun onAuthServiceUrlChange(enabled: String?)
    fun onBrowserIntegrationChange(enabled: Boolean)
    fun onShowBandwidthUsageChange(enabled: Boolean)
    fun onLogTransportMetricsChange(enabled: Boolean)
    fun onMultiWindowModeChange(state: Boolean)
    fun onAdvancedIDEDirectoryManagementChange(state: Boolean)
    fun onEnableLicenseUIChange(state: Boolean)
    fun onEnableInstantUpdate(state: Boolean)
    fun onUseModernClientConnectionFlowChange(state: Boolean)
    fun onAiChatHotkeyChange(hotkey: Hotkey?)
    fun onFrameFreezeDetectChange(enable: Boolean)
    /**
     * Latency and busy-extension time come as kotlin.time.Duration values rather than raw numbers.
     */
    fun onAdditionalLatencyChange(latency: Duration)
    fun showUnsentStatistics()
    fun forceSubmitStatistics()
    fun onNewEnvironmentFormBusyExtensionTimeChange(ms: Duration)
    fun onEnableJbidesRdIntegration(state: Boolean)
    fun onDetectToolsFreezesChange(state: Boolean)
    fun onUseDaemonSshClientChange(enabled: Boolean)
    fun onAcademyTabChange(enabled: Boolean)
    fun onUseNextGenWidgetChange(enabled: Boolean)
  }

  interface Plugins {
    val state: StateFlow<SettingsViewState.Plugins>
    fun onAutoUpdaterChange(enabled: Boolean)
  }

  interface Tools {
    /**
     * The tools snapshot can be null inside the flow, so collectors must handle an absent value.
     */
    val state: StateFlow<SettingsViewState.Tools?>
    fun navigateToLeftoverIDEDirectories()
    fun navigateToFrontendToolsCleanup()
    fun onSectionExpand(uiGenerator: UIGenerator)
    fun onUpdateAllAutomaticallyChange(enabled: Boolean)
    fun onCreateStartMenuShortcutsChange(enabled: Boolean)
    fun onCreateFileAssociationChange(enabled: Boolean)
    fun onGenerateShellScriptsChange(enabled: Boolean)
    fun onInstantRollbackChange(enabled: Boolean)
    fun onInstallLocationChange(newPath: String): String
    fun onShellLaunchersLocationChange(newPath: String): String
    /**
     * Validation is a suspend function, so path checks can wait on I/O without blocking the
     * caller's thread; the result is a nullable String.
     */
    suspend fun validateInstallLocation(path: String): String?
    suspend fun validateShellScriptsLocation(path: String): String?
    fun cleanBackups()
    fun cleanDownloadCache()
    fun onDiskUsageNotificationsEnabledChange(enabled: Boolean)
    /**
     * The threshold is given in bytes as a Long, so values beyond the 2 GiB limit of an Int still
     * fit.
     */
    fun onDiskUsageNotificationThresholdChange(bytes: Long)
  }

  interface Proxy {
    val state: StateFlow<SettingsViewState.Proxy>

    fun onSectionExpand(uiGenerator: UIGenerator)
    fun onProxyTypeChange(newType: SettingsViewState.Proxy.Type)
    fun onConfigurationUrlChange(newURL: String)
    fun onHostChange(newHost: String)
    /**
     * The port arrives as a String rather than a number, so parsing and range checks are left to
     * the implementation.
     */
    fun onPortChange(newPort: String)
    fun onUsernameChange(newUsername: String)
    fun onPasswordChange(newPassword: String)
    fun openSystemProxySettings()
    fun loadPasswordOnce()
    /**
     * This is generic over the block's result type; the T? return type lets an implementation hand
     * back null instead of the block's value.
     */
    suspend fun <T> testConnection(block: suspend () -> T): T?

    interface Transactional : Proxy {
      // force defaults to true, so a bare save() call passes true.
      fun save(force: Boolean = true)
      fun reset()
    }
  }

  interface Advanced {
    val state: StateFlow<SettingsViewState.Advanced>

    fun onSectionExpand(uiGenerator: UIGenerator)
    fun onShowInstalledBuildChange(enabled: Boolean)
    fun onAllowPatchesChange(enabled: Boolean)
    fun onSubmitExceptionsAutomaticallyChange(enabled: Boolean)
    fun onAdditionalHeaderNameChange(headerName: String)
    fun onAdditionalHeaderValueChange(headerValue: String)
    fun onGraphicsApiChange(api: GraphicsApi)
    fun onLoggingLevelChange(level: Level)
    fun onHttpLoggingVerbosityChange(verbosity: HttpLoggingVerbosity)
    fun onSshExecutableChange(executable: SshExecutable?)
    fun onCustomSshExecutablePathChange(path: String): Boolean //to the UI
    fun onSshDynamicPortForwardingRangeChange(range: PortRange)
    fun onDaemonChange(launched: Boolean)
    fun onDaemonHealthReportingChange(enabled: Boolean)
    fun onDaemonSshClientChange(enabled: Boolean)
    fun loadAdditionalHeaderOnce()

    companion object {
      // Levels run from OFF to TRACE, from least to most verbose, which fixes the order in which
      // the logging choices are listed.
      val availableLoggingLevels = listOf(Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE)
      val availableHttpLoggingVerbosity = listOf(HttpLoggingVerbosity.None, HttpLoggingVerbosity.Basic, HttpLoggingVerbosity.Headers)
    }
  }
}
