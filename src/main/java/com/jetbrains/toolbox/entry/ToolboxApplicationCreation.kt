package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.ToolboxApplication
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.common.coroutines.flow.onChange
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.ui.window.ComposeWindowsService
import com.jetbrains.toolbox.ui.window.WindowStateManager
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.module.Module
import org.tinylog.kotlin.Logger

sealed interface ToolboxApplicationCreationResult {
  /** The start did its job (install, uninstall, system integration) and the process ends. */
  data object ShouldExit : ToolboxApplicationCreationResult

  class Success(val toolboxApplication: ToolboxApplication) : ToolboxApplicationCreationResult
}

/**
 * Builds the main instance: the Koin container (the small one for a self-update installation or an
 * uninstall), the OS start-up tasks, then the application whose UI runs the Compose windows.
 */
internal fun createToolboxApplication(
  commandLine: CommandLine,
  bootstrapDependencies: ToolboxApplicationBootstrapDependencies,
  pluginApiClassLoader: ClassLoader,
  enableToolboxUpdate: Boolean,
  additionalKoinModules: List<Module> = emptyList(),
): ToolboxApplicationCreationResult {
  Logger.info("Command line: $commandLine, update of the program enabled: $enableToolboxUpdate")
  val bootstrap = bootstrapDependencies.module
  if (commandLine.isInstallMode || commandLine.isUninstallMode) {
    val koin = ToolboxContainerCreator.createToolboxInstallModeContainer(bootstrap, commandLine)
    performStartupTasks(koin)
    return ToolboxApplicationCreationResult.ShouldExit
  }

  val koin = ToolboxContainerCreator.createFullToolboxContainer(
    bootstrap,
    commandLine,
    pluginApiClassLoader,
    additionalKoinModules,
    submitExceptionsToAnalyzer = !Build.isSNAPSHOT,
  )
  if (performStartupTasks(koin)) {
    return ToolboxApplicationCreationResult.ShouldExit
  }
  // Before the first window, so the graphics API given or stored applies to it
  applyCommandLineSettings(commandLine, koin)

  // Edits of the settings file on disk are picked up while the program runs
  (koin.get<SettingsManager>() as? SettingsManagerImpl)?.watchSettingsFileForChanges(koin.get<FileSystemWatcher>())
  // Each change of the settings reaches the OS integration, the statistics and the program's own update channel
  val settingsChangeHandler = SelfSettingsChangeHandler(koin.get(), koin.get(), koin.get(), koin.get())
  koin.get<CoroutineScope>().launch { koin.get<SettingsManager>().settings.onChange { old, new -> settingsChangeHandler(old, new) } }

  val application = ToolboxApplicationImpl(koin) {
    // Unless started minimised (autostart), the start shows the window: the last open ones, else the tray widget
    if (!commandLine.isMinimize) koin.get<WindowStateManager>().restoreWindows()
    // Opening the UI refreshes the tools feed; without it the tool lists wait for a feed that never comes
    koin.get<CoroutineScope>().launch { WindowOpenedRefresh(@OptIn(KoinInternalApi::class) koin.scopeRegistry.rootScope)(this) }
    koin.get<ComposeWindowsService>().run()
  }
  // A start with a window or tray icon keeps the program alive through its UI lifecycle item
  if (!commandLine.isHeadless()) {
    koin.get<CoroutineScope>().launch { application.lifecycleTracker.uiLaunch() }
  }
  application.handleCommandLineArguments(commandLine, false)
  // A self-check run ends once everything above has been set up
  if (commandLine.isSelfCheck) return ToolboxApplicationCreationResult.ShouldExit
  return ToolboxApplicationCreationResult.Success(application)
}

/** Stores what the command line sets (agreement, statistics, graphics API, onboarding, tool updates, gateway). */
private fun applyCommandLineSettings(commandLine: CommandLine, koin: Koin) {
  val settingsManager = koin.get<SettingsManager>()
  commandLine.euaVersionAccepted?.let { koin.get<EndUserAgreementManager>().lastAccepted = it }
  // These flags can only turn a setting on; leaving them out changes nothing
  if (commandLine.isStatisticsAllowed) settingsManager.updateSettings { it.copy(statistics = it.statistics.copy(enabled = true)) }
  if (commandLine.gateway) settingsManager.updateInternalSettings { it.copy(gateway = true) }
  // The Get Started pages are marked done unless an organisation's sign-in block holds them open
  if (commandLine.isOnboardingFinished) koin.get<StorageManager>().update { if (it.onboarding.isEnterpriseBlockedScreen) it else it.copy(onboarding = Onboarding.finished) }
  commandLine.autoUpdate?.let { auto -> settingsManager.updateSettings { it.copy(tools = it.tools.copy(updateAllAutomatically = auto)) } }
  commandLine.graphicsApi?.let { api -> settingsManager.updateInternalSettings { it.copy(graphicsApi = api) } }
  // With Default, skiko.renderApi stays unset and Skiko picks the renderer itself
  settingsManager.settings.value.internal.graphicsApi.renderApi?.let { System.setProperty("skiko.renderApi", it) }
}

/** @return true when the process should exit after them */
private fun performStartupTasks(koin: Koin): Boolean {
  val settingsManager = koin.get<SettingsManager>()
  val osIntegrationManager = koin.get<OSIntegrationManager>() as OSIntegrationManagerImpl
  return osIntegrationManager.performStartupTasks(settingsManager.settings.value, Clock.System) { settings ->
    settingsManager.updateSettings { settings }
  }
}
