package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.enterprise.comms.ToolboxLoggedInEventMetaInfo
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseCleanupToolConfigurator
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManager
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Follows the organisation account and configuration. Signing in or out refreshes the tool list (the
 * organisation filters it); signing in is told to the running IDEs; signing out drops the licence-limit flag and
 * the version dialog, and blocks the program where the organisation requires signing in. Leaving the
 * organisation takes its settings back, empties its caches and cleans what it put into every tool.
 */
internal class EnterpriseOnAuthStateChangeSetup(
  private val applicationsManager: ApplicationsRefresher,
  configurationManager: EnterpriseConfigManager,
  enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
  private val enterpriseToolTerminatorFactory: EnterpriseToolTerminatorFactory,
  private val stationServicesClientProvider: StationServicesClientProvider,
  private val processManager: ToolProcessManager,
  private val toolManager: ToolManager,
  private val cleanupToolConfigurator: EnterpriseCleanupToolConfigurator,
  private val cleanupToolConfiguratorFrontend: EnterpriseCleanupToolConfigurator,
  private val channelExtensionModifier: EnterpriseChannelExtensionModifier,
  private val channelExtensionModifierFrontend: EnterpriseChannelExtensionModifier,
  private val toolboxSettingsManager: EnterpriseToolboxSettingsManager,
  private val blockingLoginChecker: EnterpriseBlockingLoginChecker,
  private val enterpriseCacheManagers: List<EnterpriseCacheManager<*>>,
  private val enterprisePluginSubscriptionsCleaner: EnterprisePluginSubscriptionsCleaner,
  private val licenseLimitStatusManager: EnterpriseLicenseLimitStatusManager,
  private val toolboxVersionUpdateDialogPresenter: ToolboxVersionUpdateDialogPresenter,
  private val storageManager: StorageManager,
  coroutineScope: CoroutineScope,
) {
  init {
    coroutineScope.launch {
      enterpriseAccountProvider.activeAccount.map { it != null }.distinctUntilChanged().drop(1).collect { signedIn ->
        Logger.info("Organisation account signed ${if (signedIn) "in" else "out"}")
        if (signedIn) {
          notifyRunningToolsOfSignIn()
        } else {
          licenseLimitStatusManager.updateLicenseLimitStatus(false)
          toolboxVersionUpdateDialogPresenter.hideDialog()
          blockUntilSignedInAgain(configurationManager.config.value?.machineConfig?.tbeServerUrl)
        }
        applicationsManager.scheduleApplicationsListRefresh(if (signedIn) ModelUpdateReason.LOGGED_IN else ModelUpdateReason.CONFIG_CHANGED)
      }
    }
    coroutineScope.launch {
      configurationManager.config.map { it != null }.distinctUntilChanged().drop(1).collect { joined ->
        if (!joined) {
          Logger.info("Left the organisation: cleaning its settings from all tools")
          toolboxSettingsManager.applySettings(EnterpriseToolboxSettings())
          enterpriseCacheManagers.forEach { it.reset() }
          cleanAllTools()
        }
      }
    }
  }

  /** Tells each running IDE that can hear it that the organisation account is signed in. */
  private suspend fun notifyRunningToolsOfSignIn() {
    processManager.processes.value
      .mapNotNull { (it.state.value as? ToolProcessState.RunningProcess)?.connection }
      .filter { it.supports(ToolboxLoggedInEventMetaInfo) }
      .forEach { connection ->
        try {
          stationServicesClientProvider.clientFor(connection).request(ToolboxLoggedInEventMetaInfo, Unit)
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          Logger.warn(e) { "The IDE ${connection.productCode} was not told of the organisation sign-in" }
        }
      }
  }

  /** Unless the organisation server lets the program be used signed out, the next window opens on the blocked page. */
  private suspend fun blockUntilSignedInAgain(serverUrl: String?) {
    if (serverUrl == null || blockingLoginChecker.isBlockingLoginDisabled(serverUrl)) return
    Logger.info("The organisation requires signing in: the program is blocked until then")
    storageManager.update { it.copy(onboarding = Onboarding(isTechnicalOnboardingFinished = false, isEnterpriseBlockedScreen = true)) }
  }

  /**
   * Every tool the organisation configured is cleaned (backend or frontend, by its channel's extension) once it is
   * closed: its plugin subscriptions go, and the cleanup takes the channel extension and the settings away.
   */
  private suspend fun cleanAllTools() {
    toolManager.model.value.forEach { (channelId, state) ->
      val toolInstance = (state as? ChannelState.HoldsInstalledTool)?.toToolInstance() ?: return@forEach
      val frontend = channelExtensionModifierFrontend.enterprise(toolInstance.channel) != null
      if (!frontend && channelExtensionModifier.enterprise(toolInstance.channel) == null && toolInstance.tool.enterpriseExtension == null) return@forEach
      enterprisePluginSubscriptionsCleaner.removePluginSubscriptions(toolInstance)
      toolManager.reconfigureClosed(
        channelId,
        enterpriseToolTerminatorFactory.createToolTerminator(EnterpriseToolUpdates.Clearing, frontend),
        if (frontend) cleanupToolConfiguratorFrontend else cleanupToolConfigurator,
        toolInstance.tool.buildNumber,
      )
    }
  }
}
