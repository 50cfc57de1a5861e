package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseCleanupToolConfigurator
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManager
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.tools.ToolProcessManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Follows the organisation account and configuration. Signing in or out refreshes the tool list (the
 * organisation filters it); signing out also drops the licence-limit flag and the version dialog. Leaving the
 * organisation takes its settings back and cleans what it put into every tool.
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
        if (!signedIn) {
          licenseLimitStatusManager.updateLicenseLimitStatus(false)
          toolboxVersionUpdateDialogPresenter.hideDialog()
        }
        applicationsManager.scheduleApplicationsListRefresh(if (signedIn) ModelUpdateReason.LOGGED_IN else ModelUpdateReason.CONFIG_CHANGED)
      }
    }
    coroutineScope.launch {
      configurationManager.config.map { it != null }.distinctUntilChanged().drop(1).collect { joined ->
        if (!joined) {
          Logger.info("Left the organisation: cleaning its settings from all tools")
          toolboxSettingsManager.applySettings(EnterpriseToolboxSettings())
          toolManager.reconfigureAll(cleanupToolConfigurator)
          toolManager.reconfigureAll(cleanupToolConfiguratorFrontend)
        }
      }
    }
  }
}
