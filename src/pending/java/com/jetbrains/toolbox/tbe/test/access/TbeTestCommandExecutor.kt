package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

// Gathers the services the test commands rely on, each resolved
// lazily through Koin.
class TbeTestCommandExecutor : KoinComponent {

  /**
   * Each `by inject()` resolves on first read, not at construction, so creating this executor
   * never touches Koin. A missing definition fails only when a command first reads that property,
   * and later reads reuse the instance from the first lookup.
   */
  private val endUserAgreementManager: EndUserAgreementManager by inject()
  private val storageManager: StorageManager by inject()
  private val availableToolsFacade: AvailableToolsFacade by inject()
  private val toolManager: ToolManager by inject()
  private val accountManager: AccountManager by inject()
  private val configManager: EnterpriseConfigManager by inject()
  private val invitationManager: EnterpriseInvitationManager by inject()
  private val urlHandler: UrlHandler by inject()
  /**
   * Internal rather than private, so other code in this module can read the UI state through the
   * executor. It still resolves lazily on that first read.
   */
  internal val uiGlobalState: UIGlobalState by inject()
  private val windowManager: WindowManager by inject()
  private val toolLauncher: ToolLauncher by inject()
  /**
   * Resolves the same type as configManager, but each property has its own lazy holder, so each
   * does its own Koin lookup on first read.
   */
  private val enterpriseConfigManager: EnterpriseConfigManager by inject()
  private val applicationsRefresher: ApplicationsRefresher by inject()
  private val exitTrigger: ExitTrigger by inject()
  private val remoteDevCommandExecutor: RemoteDevCommandExecutor by inject()
  private val versionUpdateDialogProvider: ToolboxVersionUpdateDialogProvider by inject()
  private val testJetBrainsProtocolHandler: TestJetBrainsProtocolHandler by inject()
  private val intellijDirsPathResolver: IntellijDirectoriesPathResolver by inject()
  private val toolRunningStatusChecker: ToolRunningStatusChecker by inject()
  private val discoveryService: DiscoveryService by inject()
  private val connectionTracker: ClientConnectionTracker by inject()
  private val settingsManager: SettingsManager by inject()
  private val diskUsageManager: DiskUsageManager by inject()
  private val licenseAgreementManager: LicenseAgreementManager by inject()
  private val pluginManager: PluginManager by inject()
  private val codeCanvasCommandExecutor: CodeCanvasCommandExecutor by inject()
}
