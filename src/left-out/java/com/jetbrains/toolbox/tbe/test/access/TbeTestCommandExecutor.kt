/*
 * Executes test-access commands against the running app. execute logs each command, hands it to
 * executeCommand, and turns anything thrown into a Failed result carrying the error message.
 * executeCommand maps each command kind to a handler here, or forwards it to the remote-dev or
 * code-canvas executors. Many local handlers find a channel by tool id in ToolManager's model,
 * which maps channel id to channel state. They then start a change and suspend on that channel's
 * state flow until a settled state appears. The account, enterprise, settings and window handlers
 * change the injected managers, and some then wait on those managers' flows until the change shows
 * up.
 */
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
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommand
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommand.*
import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.getEnterprise
import com.jetbrains.toolbox.enterprise.isAdminLevelConfig
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialog
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.tbe.test.access.api.Ide
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolsInfoOrNull
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tbe.test.access.api.VersionInfo
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import com.jetbrains.toolbox.tools.provider.queryVersionsInfoOrNull
import kotlinx.coroutines.flow.map
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.yield
import com.jetbrains.toolbox.ModelUpdateReason
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.time.withTimeoutOrNull
import kotlin.time.Duration.Companion.minutes
import kotlin.time.toJavaDuration
import com.jetbrains.toolbox.accounts.getJba
import com.jetbrains.toolbox.intellij.vmoptions.getVmoptionsPath
import com.jetbrains.toolbox.tbe.test.access.api.AccountData
import com.jetbrains.toolbox.tbe.test.access.api.EnterpriseAccount
import com.jetbrains.toolbox.tbe.test.access.api.GlobalState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.tbe.test.access.api.Connection
import org.koin.core.component.get
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.UpdateFilter
import kotlinx.coroutines.delay

// Gathers the services the test commands rely on, each resolved
// lazily through Koin.
internal class TbeTestCommandExecutor(
  private val localToolsCommandExecutor: LocalToolsCommandExecutor
) : KoinComponent {

  /**
   * Each injected service is resolved from Koin only on first access. A missing binding therefore
   * throws only when a handler that uses it runs, and execute turns that into a Failed result.
   */
  private val endUserAgreementManager: EndUserAgreementManager by inject()
  private val storageManager: StorageManager by inject()
  private val availableToolsFacade: AvailableToolsFacade by inject()
  private val toolManager: ToolManager by inject()
  private val accountManager: AccountManager by inject()
  /**
   * Has the same type as enterpriseConfigManager below. executeJoinTBE and executeAwaitJoinTBE
   * read the machine config through this field, while executeLeaveTbe leaves the organization
   * through the other.
   */
  private val configManager: EnterpriseConfigManager by inject()
  private val invitationManager: EnterpriseInvitationManager by inject()
  private val urlHandler: UrlHandler by inject()
  /**
   * Internal rather than private, so code in the same module can reach it. Here executeGetAppState
   * reads its modal state, and showSshEnvironment sends it events.
   */
  internal val uiGlobalState: UIGlobalState by inject()
  private val windowManager: WindowManager by inject()
  private val toolLauncher: ToolLauncher by inject()
  private val enterpriseConfigManager: EnterpriseConfigManager by inject()
  private val applicationsRefresher: ApplicationsRefresher by inject()
  private val exitTrigger: ExitTrigger by inject()
  /**
   * Receives most remote-development commands directly. executeIsRemoteToolRunning and
   * showSshEnvironment also use it to find the environment for a connection.
   */
  private val remoteDevCommandExecutor: RemoteDevCommandExecutor by inject()
  private val versionUpdateDialogProvider: ToolboxVersionUpdateDialogProvider by inject()
  /**
   * Supplies the links returned by executeGetHandledUrls, each turned into its string form.
   */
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


    // Runs the command and turns any failure into a failed result.
    suspend fun execute(command: TbeAccessCommand): TbeAccessCommandResult {
        Logger.debug("execute command: $command")
        
        // Catches Throwable rather than only Exception, so errors thrown by any handler also come
        // back as Failed. When the throwable has no message, the fixed text is used instead.
        return try {
            executeCommand(command)
        } catch (t: Throwable) {
            Logger.warn(t, "failed to execute command")
            TbeAccessCommandResult.Failed(t.message ?: "failed to execute")
        }
    }

  // Dispatches each incoming TBE access command to the executor method that handles it.
  private suspend fun executeCommand(command: TbeAccessCommand): TbeAccessCommandResult = when (command) {
    // Healthcheck uses no service, so Ok here only shows that commands are received and
    // dispatched.
    Healthcheck -> TbeAccessCommandResult.Ok
    CompleteTechnicalOnboarding -> executeCompleteTechnicalOnboarding()
    ListIdes -> executeListIdes()
    is ListIdeVersions -> executeListIdeVersions(command.id)
    ListInstalledIdes -> executeListInstalledIdes()
    JoinTBE -> executeJoinTBE()
    AwaitJoinTBE -> executeAwaitJoinTBE()
    is InstallIde -> executeInstallIde(command.id, command.version)
    CheckIfJoinedTBE -> executeCheckIfJoinedTBE()
    is RunIde -> executeRunIde(command.id)
    is UninstallIde -> executeUninstallIde(command.id)
    LeaveTbe -> executeLeaveTbe()
    is CheckIfUpdateAvailable -> executeCheckIfUpdateAvailable(command.id)
    is Update -> executeUpdate(command.id)
    is ChangeIdeUpdateQuality -> executeChangeIdeUpdateQuality(command)
    is CheckIfDowngradeAvailable -> executeCheckIfDowngradeAvailable(command.id)
    is Downgrade -> executeDowngrade(command.id)
    CheckForUpdates -> executeCheckForUpdates()
    is ResetSettings -> executeResetSettings(command.id)
    GetAppState -> executeGetAppState()
    // executeExitToolbox is declared to return Nothing, so this branch produces no result of its
    // own.
    ExitToolbox -> executeExitToolbox()
    CheckIfToolboxVersionRestricted -> executeCheckIfToolboxVersionRestricted()
    is GetInstalledIdeInfo -> findLocalToolInfo(command.id)
    is Login -> executeLogin(command.accountData)
    Logout -> executeLogout()
    is AuthorizeOnAgent -> remoteDevCommandExecutor.authorizeOnAgent(command.connection, command.accountData)
    is InstallRemoteIde -> remoteDevCommandExecutor.installRemoteTool(command.connection, command.ideId, command.qualityName, command.versionName)
    is RunIdeInRemoteDev -> remoteDevCommandExecutor.runIdeInRemoteDevMode(command.connection, command.ideId, command.projectPath)
    is CreateRemoteSshEnvironment -> remoteDevCommandExecutor.createEnvironment(command.connection)
    is UninstallRemoteIde -> remoteDevCommandExecutor.uninstallRemoteTool(command.connection, command.ideId)
    is ShowSshEnvironment -> showSshEnvironment(command.connection)
    is CollectRemoteLogs -> remoteDevCommandExecutor.collectLogs(command.connection, command.backendChannelId)
    ShowWindow -> executeShowWindow()
    HideWindow -> executeHideWindow()
    GetHandledUrls -> executeGetHandledUrls()
    is IsLocalToolRunning -> executeIsLocalToolRunning(command.id)
    is IsRemoteToolRunning -> executeIsRemoteToolRunning(command.connection, command.id)
    is AddCustomFeed -> executeAddCustomFeed(command.feedSource, command.feedUrl, command.updateFilter)
    is UpdateToolbox -> executeToolboxUpdate(command.feedSource, command.feedUrl, command.updateFilter)
    GetToolboxInfo -> executeGetToolboxInfo()
    is GetUserPreferences -> executeGetUserPreferences(command.path, command.key)
    GetUserAgreementConfig -> executeGetUserAgreementConfig()
    GetUserAgreement -> executeGetUserAgreementInfo()
    is UpdateUserAgreement -> executeUpdateUserAgreement(command.agreement)
    is EnableStatistics -> executeEnableStatistics(command.enabled)
    is CleanUpDownloadCache -> cleanUpDownloadCache(command.force)
    is GetDownloadCacheSize -> getDownloadCacheSize()
    is GetInstalledPlugins -> executeGetInstalledPlugins()
    ForceLogsFlush -> executeForceLogsFlush()
    is GetCodeCanvasLoginUrl -> codeCanvasCommandExecutor.initiateLogin(command.host)
    is IsCodeCanvasPluginAuthorized -> codeCanvasCommandExecutor.isPluginAuthorized()
    is CreateCodeCanvasDevEnv -> codeCanvasCommandExecutor.createDevEnvironment(command.templateId)
    is QueryCodeCanvasDevEnvStatus -> codeCanvasCommandExecutor.queryDevEnvStatus(command.devEnvId)
    is StopCodeCanvasDevEnv -> codeCanvasCommandExecutor.stopDevEnvironment(command.devEnvId)
    is DeleteCodeCanvasDevEnv -> codeCanvasCommandExecutor.deleteDevEnvironment(command.devEnvId)
    is InstallCodeCanvasFrontend -> codeCanvasCommandExecutor.installFrontEnd(command.devEnvId, command.remoteDevToolInfo)
    is GetCodeCanvasSshConnectionCommand -> codeCanvasCommandExecutor.getSshConnectionCommand(command.devEnvId)
    is GetCodeCanvasSshKeys -> codeCanvasCommandExecutor.getSshKeys(command.devEnvId)
    is OpenCodeCanvasFrontend -> codeCanvasCommandExecutor.runAfterCreationHandle(command.devEnvId, command.remoteDevToolInfo)
    is CollectCodeCanvasRemoteLogs -> codeCanvasCommandExecutor.collectRemoteLogs(command.devEnvId, command.backendChannelId)
  }

  /**
   * Awaits the initial loading first, so the map read below is not one taken before that loading
   * ends. The reply lists the readable form of each installed plugin.
   */
  private suspend fun executeGetInstalledPlugins(): TbeAccessCommandResult {
    pluginManager.awaitInitialLoading()
    val plugins = pluginManager.alreadyInstalledPlugins.value.values.map { it.readable }
    return TbeAccessCommandResult.ListOfStrings(plugins)
  }

  private fun executeGetHandledUrls(): TbeAccessCommandResult {
    return TbeAccessCommandResult.ListOfStrings(testJetBrainsProtocolHandler.getArrivedLinks().map { it.toString() })
  }

  /**
   * Uses MutableStateFlow.update, which applies the copy atomically, so a concurrent change to
   * other storage fields is not lost. Only onboardingStep changes.
   */
  private fun executeCompleteTechnicalOnboarding(): TbeAccessCommandResult {
    storageManager.storage.update { it.copy(onboardingStep = Onboarding.finished) }
    return TbeAccessCommandResult.Ok
  }

  /**
   * Reports both agreement fields exactly as the manager holds them at call time.
   */
  private fun executeGetUserAgreementInfo(): TbeAccessCommandResult {
    return TbeAccessCommandResult.EndUserAgreement(
      endUserAgreementManager.accepted,
      endUserAgreementManager.lastAccepted
    )
  }

  /**
   * Applies a partial update: a null field in the request leaves that value unchanged. A request
   * with both fields null therefore changes nothing, yet still returns Ok.
   */
  private fun executeUpdateUserAgreement(
    agreementUpdate: TbeAccessCommandResult.EndUserAgreement
  ): TbeAccessCommandResult {
    agreementUpdate.accepted?.let {
      endUserAgreementManager.accepted = it
    }
    agreementUpdate.lastAccepted?.let {
      endUserAgreementManager.lastAccepted = it
    }
    return TbeAccessCommandResult.Ok
  }

  /**
   * Starts a join only from a clean state. It fails when any machine config is present,
   * admin-level or not, or when an enterprise account is already active.
   */
  internal suspend fun executeJoinTBE(): TbeAccessCommandResult {
    val config = configManager.config.value
    // The admin check runs before the null check, so an admin-level config gets its own message
    // instead of the generic one below.
    if (config.isAdminLevelConfig) {
      return TbeAccessCommandResult.Failed("Admin machine config exists in the file system.")
    }
    if (config != null) {
      return TbeAccessCommandResult.Failed("Machine config already exists for serverUrl=${configManager.config.value?.machineConfig?.tbeServerUrl}")
    }
    val account = accountManager.getEnterprise()
    if (account.activeAccount.value != null) {
      return TbeAccessCommandResult.Failed("Enterprise account already exists.")
    }

    // Waits for the dialog that offers an enterprise config
    val configUrl = awaitUIState<UIModalState.CandidateEnterpriseConfig>().configUrl

    // A null result from readAndValidate ends the join before any config is accepted or the
    // invitation is closed.
    val configFromLink = invitationManager.readAndValidate(configUrl) ?: return TbeAccessCommandResult.Failed(
        "Cannot read and validate machine config from $configUrl"
      )

    // The config from the link is accepted and the invitation marked done before the login URL,
    // built from that config, is opened. Ok is returned without waiting for the login itself;
    // executeAwaitJoinTBE waits for that.
    configManager.acceptConfigFromLink(configFromLink)
    invitationManager.done()
    urlHandler.openUrl(account.initiateLogin(configFromLink.config))
    return TbeAccessCommandResult.Ok
  }

  /**
   * Finishes what JoinTBE starts. After checking that a machine config exists, it suspends until
   * an enterprise account is active, then until the applications refresh is no longer in progress.
   */
  private suspend fun executeAwaitJoinTBE(): TbeAccessCommandResult {
    if (configManager.config.value == null) {
      return TbeAccessCommandResult.Failed("Machine config does not exist.")
    }
    val provider = accountManager.getEnterprise()
    // No timeout applies here: if no enterprise account ever becomes active, this call does not
    // return.
    provider.activeAccount.filterNotNull().first()
    // Waits for the first refresh status that is no longer in progress
    applicationsRefresher.status.filter { !it.isInProgress }.first().let {
      // Only a Failed status counts as an error. Any other settled status counts as success, and
      // the error text is put into the message.
      if (it is ApplicationsRefreshStatus.Failed) {
        return TbeAccessCommandResult.Failed("Refresh failed with ${it.error}.")
      }
    }
    return TbeAccessCommandResult.Ok
  }

  /**
   * Fails only when the current dialog is of the UnsupportedVersion kind. Any other dialog, or
   * none, gives Ok.
   */
  private fun executeCheckIfToolboxVersionRestricted(): TbeAccessCommandResult {
    val dialog = versionUpdateDialogProvider.dialog.value
    if (dialog is ToolboxVersionUpdateDialog.UnsupportedVersion) {
      return TbeAccessCommandResult.Failed("Version dialog is not empty.")
    }
    return TbeAccessCommandResult.Ok
  }

  /**
   * Queries every known tool through ToolPredicate.All, and logoUrl is always null. A null query
   * result becomes an empty list rather than a failure.
   */
  internal suspend fun executeListIdes(): TbeAccessCommandResult {
    val availableTools = availableToolsFacade.getTools()
    val ides = availableTools.queryToolsInfoOrNull(ToolPredicate.All)
      ?.map {
        Ide(
          id = IdeId(it.toolId.value), name = it.name, logoUrl = null
        )
      }

    Logger.debug("listIdes: ${ides?.joinToString()}")
    return TbeAccessCommandResult.AvailableIdes(ides ?: emptyList())
  }

    /**
     * Maps each version to its name, quality name and quality order. A null query result is
     * reported as the IDE not being found, while an empty list still comes back as IdeVersions.
     */
    private suspend fun executeListIdeVersions(id: IdeId): TbeAccessCommandResult {
        Logger.debug("list versions: $id")
        val versions = availableToolsFacade.versions.queryVersionsInfoOrNull(ToolId(id.value))
            ?.map { version -> VersionInfo(version.name, version.quality.name, version.quality.order) }

        return versions?.run {
            Logger.debug("list versions: $id = $this")
            TbeAccessCommandResult.IdeVersions(this)
        } ?: run {
            Logger.warn("ide $id not found")
            TbeAccessCommandResult.Failed(id.notFound())
        }
    }

    /**
     * Reads the model snapshot without waiting. A channel that is mid-install or mid-update at
     * that moment is therefore left out of the list.
     */
    private fun executeListInstalledIdes(): TbeAccessCommandResult {
        // Only channels in the idle state count as installed IDEs
        val ides = toolManager.model.value.mapNotNull {
            when (val channelState = it.value) {
                is ChannelState.Idle -> channelState.tool.let { tool ->
                    Ide(IdeId(tool.toolId.value), tool.toolName, null)
                }
                else -> null
            }
        }
        return TbeAccessCommandResult.InstalledIdes(ides)
    }

    /**
     * With no version, the latest stable build of the tool is chosen. With a version V, the latest
     * build matching V is chosen through BuildPredicate.latest(toolId, V).
     */
    private suspend fun executeInstallIde(id: IdeId, version: String?): TbeAccessCommandResult {
        Logger.debug("install: $id version $version")
        val toolId = ToolId(id.value)

        val build = when (version) {
            null -> {
                availableToolsFacade.builds.queryBuildOrNull(
                    BuildPredicate.latestStable(toolId)
                )
            }
            else -> {
                availableToolsFacade.builds.queryBuildOrNull(
                    BuildPredicate.latest(toolId, version)
                )
            }
        }

        if (build == null) {
            Logger.warn("ide $id or build for version $version not found")
            return TbeAccessCommandResult.Failed(id.notFound())
        }
        Logger.debug("install build: $build")

        Logger.debug("Checking if tools have license agreement")
        // Any license agreement that the build's tool carries is accepted before the install is
        // started.
        build.tool.licenseAgreement?.let {
            Logger.debug("License agreement found")
            licenseAgreementManager.acceptLicenseAgreement(it)
        }

        // install returns the new channel's id, and that id is used to look up the state flow to
        // watch. If the lookup finds no flow, the outcome is reported as Failed.
        val channelId = toolManager.install(build)

        val channelState = toolManager.state[channelId]
            ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
        // Wait for the first settled state of the channel
        val isInstalled = channelState
            .filter { state -> state is ChannelState.Idle || state is ChannelState.NotInstalled }
            .map { state -> state !is ChannelState.NotInstalled }
            .first()

        // Idle means the tool is installed; NotInstalled means the install did not take. No
        // timeout applies, so a channel that never reaches either state keeps this call suspended.
        return if (isInstalled)
            TbeAccessCommandResult.Ok
        else
            TbeAccessCommandResult.Failed("Can't install $id.")
    }

    /**
     * Ok here means the enterprise auth state is currently null. Any non-null state is put into
     * the failure text.
     */
    private fun executeCheckIfJoinedTBE(): TbeAccessCommandResult {
        val state = accountManager.enterprise.authState.value
        return when (state) {
            null -> TbeAccessCommandResult.Ok
            else -> TbeAccessCommandResult.Failed("authState=$state")
        }
    }

    /**
     * Takes the first model entry whose tool id matches, whatever state that channel is in, and
     * launches the tool by its channel id.
     */
    private suspend fun executeRunIde(id: IdeId): TbeAccessCommandResult {
        val ideToLaunch = toolManager.findInstalledIde(id)?.key
            ?: return TbeAccessCommandResult.Failed(id.notFound())
        toolLauncher.launchTool(ideToLaunch)
        return TbeAccessCommandResult.Ok
    }

    /**
     * Pairs a channel id with the state value read from the model at lookup time. It holds that
     * value, not a flow, so later changes are not seen through it.
     */
    private class ChannelStateWithId(
        val id: ChannelId,
        val state: ChannelState,
    )

    private suspend fun executeUninstallIde(
        id: IdeId,
    ): TbeAccessCommandResult {
        /**
         * Matches by tool id in the model through findInstalledIde, so the first matching channel
         * is the one uninstalled.
         */
        val installed = toolManager.findInstalledIde(id) ?: return TbeAccessCommandResult.Failed(id.notFound())
        val channelId = installed.key
        val channelState = toolManager.state[channelId] ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
        val isUninstalled = coroutineScope {
            // Start collecting before uninstalling so the resulting state is not missed
            val finalState = async(start = CoroutineStart.UNDISPATCHED) {
                // drop(1) skips the state current when collection starts, so the Idle that the
                // channel is in before uninstalling is not taken as the result. The next Idle or
                // Uninstalled then decides.
                channelState.drop(1).first { it is ChannelState.Idle || it is ChannelState.Uninstalled }
            }
            toolManager.uninstall(channelId)
            // Uninstalled means success. Landing back on Idle means the uninstall did not happen.
            finalState.await() is ChannelState.Uninstalled
        }
        return if (isUninstalled) TbeAccessCommandResult.Ok
        else TbeAccessCommandResult.Failed("Can't uninstall $id.")
    }

    /**
     * Logs out every enterprise account in the current snapshot, leaves the organization, then
     * suspends until the accounts list is empty. executeLogout also calls it at its end.
     */
    private suspend fun executeLeaveTbe(): TbeAccessCommandResult {
        val accounts = accountManager.enterprise.accounts.value
        accounts.forEach {
            accountManager.enterprise.logout(it.id)
        }
        enterpriseConfigManager.leaveOrganization()
        // Wait until all enterprise accounts are gone
        accountManager.enterprise.accounts.filter { it.isEmpty() }.first()
        // Lets other coroutines run once after the empty list is seen, before Ok is returned.
        yield()
        return TbeAccessCommandResult.Ok
    }

    /**
     * findChannelInfo may return null. In that case its id reaches the state lookup as null.
     */
    private suspend fun executeCheckIfUpdateAvailable(
        id: IdeId
    ): TbeAccessCommandResult {
        val info = findChannelInfo(id)
        val channelState = toolManager.state[info?.id] ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
        // Waits for the channel to be Idle, then answers Ok only if the Idle state's change
        // options offer an update. While the channel is never Idle, the call stays suspended.
        val state = channelState.filterIsInstance<ChannelState.Idle>().first()
        return if (state.changeOptions.update != null) TbeAccessCommandResult.Ok
        else TbeAccessCommandResult.Failed("no update for $id")
    }

    /**
     * Reads the offered update from the model snapshot before calling update, so the expected
     * build id is fixed before the change starts.
     */
    private suspend fun executeUpdate(
        id: IdeId
    ): TbeAccessCommandResult {
        val channel = findChannelInfo(id)
        val update = channel?.state?.changeOptions?.update ?: return TbeAccessCommandResult.Failed("no update for $id")
        toolManager.update(channel.id)
        val channelState = toolManager.state[channel.id] ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
        // Skip states until the update has started, then wait for it to settle
        val state = channelState.dropWhile { it is ChannelState.Idle }.filter { it is ChannelState.Idle }.first()
        // Success needs the settled tool's buildNumber to equal the offered build's id exactly.
        // For example, offered id B with settled buildNumber B gives Ok, and any other number
        // gives Failed.
        return if (state.tool.buildNumber == update.build.build.id) TbeAccessCommandResult.Ok
        else TbeAccessCommandResult.Failed("Can't update $id.")
    }

  /**
   * Adds the command's channelId to the channel settings' channelsToOverride when update.value is
   * true, and removes it otherwise. The change goes in as a copy function, and the method returns
   * without waiting for it to apply.
   */
  private fun executeChangeIdeUpdateQuality(update: TbeAccessCommand.ChangeIdeUpdateQuality): TbeAccessCommandResult {
    val channelInfo = findChannelInfo(update.id) ?: return TbeAccessCommandResult.Failed("can't find ${update.id}")
    toolManager.changeChannelSettings(channelInfo.id) {
      if (update.value) {
        it.copy(channelsToOverride = it.channelsToOverride + update.channelId)
      }
      else {
        it.copy(channelsToOverride = it.channelsToOverride - update.channelId)
      }
    }
    return TbeAccessCommandResult.Ok
  }

  /**
   * Works like executeCheckIfUpdateAvailable, but looks at the downgrade option of the first Idle
   * state.
   */
  private suspend fun executeCheckIfDowngradeAvailable(id: IdeId): TbeAccessCommandResult {
    val channelInfo = findChannelInfo(id)
    val channelState = toolManager.state[channelInfo?.id] ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
    val channelIdle = channelState.filterIsInstance<ChannelState.Idle>().first()
    if (channelIdle.changeOptions.downgrade != null) {
      return TbeAccessCommandResult.Ok
    }
    else {
      return TbeAccessCommandResult.Failed("no downgrade for $id")
    }
  }

  /**
   * The offered downgrade is captured from the model snapshot before anything changes. It serves
   * as the expected build in the comparison below.
   */
  private suspend fun executeDowngrade(id: IdeId): TbeAccessCommandResult {
    val channelInfo = findChannelInfo(id) ?: return TbeAccessCommandResult.Failed("no downgrade for $id")
    val downgrade = channelInfo.state.changeOptions?.downgrade ?: return TbeAccessCommandResult.Failed("no downgrade for $id")
    val channelState = toolManager.state[channelInfo.id] ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
    val deferredIdleStateFlow = CompletableDeferred<ChannelState.Idle>()

    // coroutineScope returns only after both the downgrade call and the launched collector have
    // finished, so the deferred is already completed once this block ends.
    coroutineScope {
      // UNDISPATCHED runs the collector up to its first suspension right away, so it is subscribed
      // before the downgrade is requested.
      launch(start = CoroutineStart.UNDISPATCHED) {
        channelState
          .filterIsInstance<ChannelState.Idle>()
          .drop(1) // skip the initial Idle state
          .first()
          .let(deferredIdleStateFlow::complete)
      }
      toolManager.downgrade(channelInfo.id)
    }

    // Waits up to two minutes for the deferred. A null result is reported as a timeout failure.
    val idleStateFlow: ChannelState.Idle? = withTimeoutOrNull(2.minutes.toJavaDuration()) {
      deferredIdleStateFlow.await()
    }
    if (idleStateFlow == null) return TbeAccessCommandResult.Failed("Timed out waiting for Idle after downgrade")
    // Compares build ids. For example, expected downgrade id D against the new Idle tool's
    // buildNumber D gives Ok, and any other value gives Failed.
    if (idleStateFlow.tool.buildNumber == downgrade.build.build.id) {
      return TbeAccessCommandResult.Ok
    }
    else {
      return TbeAccessCommandResult.Failed("Can't downgrade $id.")
    }
  }

  /**
   * Schedules a user-requested refresh, then skips leading InProgress statuses and any
   * ScheduledInBackground ones, taking the first other status. Only FinishedSuccessfully counts as
   * success.
   */
  private suspend fun executeCheckForUpdates(): TbeAccessCommandResult {
    Logger.info("Checking for updates ...")
    applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST(null))
    val refreshStatus =
      applicationsRefresher
                          .status
                          .dropWhile { it is ApplicationsRefreshStatus.InProgress }
                          .filter { it !is ApplicationsRefreshStatus.ScheduledInBackground }
                          .first()
    Logger.info("Check for updates is completed")

    if (refreshStatus is ApplicationsRefreshStatus.FinishedSuccessfully) {
      return TbeAccessCommandResult.Ok
    }
    else {
      return TbeAccessCommandResult.Failed("Refresh has failed.")
    }
  }

  /**
   * Requests a settings reset, then waits past any leading Drafting states for the channel to
   * become Idle. Reaching Idle is the only thing checked.
   */
  private suspend fun executeResetSettings(id: IdeId): TbeAccessCommandResult {
    val channelInfo = findChannelInfo(id) ?: return TbeAccessCommandResult.Failed("can't find $id")
    toolManager.resetSettings(channelInfo.id)
    val channelState = toolManager.state[channelInfo.id] ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
    channelState
      .dropWhile { it is ChannelState.Drafting }
      .filter { it is ChannelState.Idle }
      .first()
    return TbeAccessCommandResult.Ok
  }

    /**
     * Maps the modal state onto the API's cases, naming any state other than Normal or
     * CandidateEnterpriseConfig by its Java class name. It adds the active enterprise account's
     * name, email and server URL, or null when none is active.
     */
    private fun executeGetAppState(): TbeAccessCommandResult {
        val globalState = when (val state = uiGlobalState.state.value) {
            is UIModalState.Normal -> GlobalState.Normal
            is UIModalState.CandidateEnterpriseConfig -> GlobalState.CandidateEnterpriseConfig
            else ->GlobalState.Other(state.javaClass.name)
        }
        val activeAccount = accountManager.getEnterprise().activeAccount.value?.let {
            EnterpriseAccount(
                it.fullName,
                it.email,
                it.tbeServerUrl,
            )
        }
        return TbeAccessCommandResult.AppState(globalState, activeAccount)
    }

    /**
     * The Nothing return type requires exit never to return normally. So execute gets a result
     * here only if exit throws, which becomes Failed.
     */
    private suspend fun executeExitToolbox(): Nothing {
        exitTrigger.exit("Exit is triggered via API")
    }

    /**
     * Needs the channel in the model and its tool to be an InstalledTool; each missing piece has
     * its own failure message. Missing vmoptions or config paths are reported as null, while the
     * installation directory is always given.
     */
    private suspend fun findLocalToolInfo(id: IdeId): TbeAccessCommandResult {
        val info = findChannelInfo(id) ?: return TbeAccessCommandResult.Failed("can't find $id")
        val channelState = toolManager.model.value[info.id]
            ?: return TbeAccessCommandResult.Failed("Couldn't find meta for ${info.id}")
        val installedTool = channelState.tool as? InstalledTool
            ?: return TbeAccessCommandResult.Failed("Tool in ${info.id} is not installed yet")
        val toolInstance = ToolInstance(channelState.channel, installedTool)
        val installationDir = channelState.channel.installationDirectory
        val configPath = intellijDirsPathResolver.resolveConfigurationDirectoryPath(toolInstance)
        val vmoptionsPath = getVmoptionsPath(toolInstance)
        return TbeAccessCommandResult.LocalToolInfo(
            vmoptionsPath?.toFile()?.absolutePath,
            configPath?.toString(),
            installationDir.toFile().absolutePath,
            installedTool.buildNumber.toString(),
        )
    }

    /**
     * Builds account data through AccountProvider from the command's login, password and email,
     * then hands the account and its authorization to the JBA provider. The return type allows
     * only Ok, so failures reach the caller only as exceptions, which execute turns into Failed.
     */
    private suspend fun executeLogin(account: AccountData): TbeAccessCommandResult.Ok {
        val accountData = AccountProvider.provideAccount(
            account.jbaLogin,
            account.password,
            account.jbaLogin,
            account.email,
        )
        accountManager.getJba().handleCredentials(accountData.account, accountData.authorization)
        return TbeAccessCommandResult.Ok
    }

    /**
     * Logs out every JBA account and waits for the JBA list to empty. It then also leaves
     * enterprise through executeLeaveTbe and ignores that call's result.
     */
    private suspend fun executeLogout(): TbeAccessCommandResult{
        accountManager.getJba().accounts.value.forEach { account ->
            accountManager.getJba().logout(account.id)
        }
        // Wait until every account is gone
        accountManager.getJba().accounts.filter { it.isEmpty() }.first()
        executeLeaveTbe()
        return TbeAccessCommandResult.Ok
    }

    private suspend fun executeShowWindow(): TbeAccessCommandResult{
        windowManager.showWindow()
        return TbeAccessCommandResult.Ok
    }

    private suspend fun executeHideWindow(): TbeAccessCommandResult{
        windowManager.hideWindow()
        return TbeAccessCommandResult.Ok
    }

    /**
     * Searches the model snapshot in order, and the first channel whose tool id equals the IDE id
     * wins. When two channels hold the same tool, only the first is found; null means no match.
     */
    private fun findChannelInfo(id: IdeId): ChannelStateWithId? {
        return toolManager.model.value
            .toList()
            .firstOrNull { it.second.tool.toolId.value == id.value }
            ?.let { entry ->
                ChannelStateWithId(entry.first, entry.second)
            }
    }

    /**
     * Builds the shared not-found text. For example, an IdeId whose value is X gives "can't find
     * IDE with id X".
     */
    private fun IdeId.notFound(): String =  "can't find IDE with id $value"

    /**
     * Uses the same matching rule as findChannelInfo, but returns the raw model entry so callers
     * get the channel id as its key.
     */
    private fun ToolManager.findInstalledIde(
        id: IdeId,
    ): Map.Entry<ChannelId, ChannelState>? = model.value
        .entries
        .firstOrNull { it.value.tool.toolId.value == id.value }

  private val actions by lazy { get<ActionManager<*>>() }

  private val testOutcomeInfoService by lazy { get<OverallTestOutcomeInfoService>() }

  /**
   * The channel must exist in the model and hold an InstalledTool. The checker is then given that
   * channel together with the tool.
   */
  private fun executeIsLocalToolRunning(ideId: IdeId): TbeAccessCommandResult {
    val info = this.findChannelInfo(ideId) ?: return TbeAccessCommandResult.Failed(
      "Can't find local $ideId"
    )

    val toolDetailedInfo: ChannelState? = toolManager.model.value[info.id]

    if (toolDetailedInfo == null) {
      return TbeAccessCommandResult.Failed("Couldn't find meta for ${info.id}")
    }

    val tool = toolDetailedInfo.tool
    if (tool !is InstalledTool) {
      return TbeAccessCommandResult.Failed("Tool in ${info.id} is not installed yet")
    }

    val running = toolRunningStatusChecker.isRunning(ToolInstance(toolDetailedInfo.channel, tool))
    return TbeAccessCommandResult.Bool(running)
  }

  /**
   * Running needs two things to be true. The agent must report the process for the IDE's channel
   * as active, and the IDE reached through the client connection must report a responsive UI
   * thread.
   */
  private suspend fun executeIsRemoteToolRunning(
    connection: Connection,
    ideId: IdeId
  ): TbeAccessCommandResult {
    val environment = remoteDevCommandExecutor.findEnvironment(connection)
    // Suspends until the environment exposes non-null remote interfaces.
    val remoteInterfaces = environment.rawInterfaces.firstNotNull()

    val remoteToolService = remoteInterfaces.remoteToolService
    val channelId = remoteDevCommandExecutor.findRemoteChannelId(remoteToolService, ideId)

    // Uses the first element of the first emitted process list for that channel.
    val toolProcessId = remoteInterfaces.toolProcessService.getProcessesByChannelId(
      with(DtoMappers) { channelId.toRemote() }
    ).first().first()

    val state = remoteInterfaces.toolProcessService.getState(toolProcessId).first()
    val isRunning = state is ToolProcessStateDto.ToolActiveDto

    // Both lookups must succeed even when the process is not active. A missing connection
    // therefore gives Failed rather than Bool(false).
    val clientConnectionHandlerState = connectionTracker.tryFindConnection(environment.id, channelId) ?: return TbeAccessCommandResult.Failed("Can't find client connection handler for $channelId")
    val ideConnection = discoveryService.getIdeConnectionOrNull(clientConnectionHandlerState.httpContext) ?: return TbeAccessCommandResult.Failed("Can't find ide connection for $channelId")
    val ideStatus = discoveryService.ideStatus(ideConnection).first()

    // For example, an active process with an unresponsive UI thread gives Bool(false).
    return TbeAccessCommandResult.Bool(isRunning && ideStatus.isUiThreadResponsive)
  }

  /**
   * Sends a GatewayShowEnvironment event with the "ssh" kind and the environment id found for the
   * connection, and does not wait for the UI to react.
   */
  private suspend fun showSshEnvironment(connection: Connection): TbeAccessCommandResult {
    val environment = remoteDevCommandExecutor.findEnvironment(connection)
    uiGlobalState.processEvent(UIEvent.GatewayShowEnvironment("ssh", environment.id.environmentId))
    return TbeAccessCommandResult.Ok
  }

  /**
   * The result of executeAddCustomFeed is ignored, so a settings failure shows up here only as no
   * update being found.
   */
  private suspend fun executeToolboxUpdate(feedSource: ToolFeedSource, feedPath: String, updateFilter: UpdateFilter): TbeAccessCommandResult {
    executeAddCustomFeed(feedSource, feedPath, updateFilter)
    // Poll up to 11 times, once a second, until the toolbox channel reports an update
    for (i in 0 until 11) {
      delay(1000)
      if (hasToolboxAvailableVersionToUpdate()) {
        break
      }
    }

    // The check runs once more after the loop, so an update that appears after the last poll still
    // counts.
    if (!hasToolboxAvailableVersionToUpdate()) {
      // The message embeds the current Toolbox version info from executeGetToolboxInfo.
      return TbeAccessCommandResult.Failed("No updates available from feed path $feedPath for $updateFilter. Current Toolbox info ${executeGetToolboxInfo()}")
    }

    Logger.info("Invoking Toolbox update")
    // Returns as soon as the update is requested; it does not wait for the update to finish.
    toolManager.update(WellKnownChannelId.toolbox)
    return TbeAccessCommandResult.Ok
  }

  /**
   * Only one of the two feed fields gets the path: customFeedLocalPath for FILE, customFeedLastUrl
   * for URL, and the other is set to null. For example, URL with path P gives a null local path
   * and a last URL of P.
   */
  private suspend fun executeAddCustomFeed(feedSource: ToolFeedSource, feedPath: String, updateFilter: UpdateFilter): TbeAccessCommandResult {
    try {
      settingsManager.updateSettings { settings ->
        settings.copy(
          internal = settings.internal.copy(
            isCustomFeedAdded = true,
            customFeed = feedSource,
            customFeedLocalPath = if (feedSource == ToolFeedSource.FILE) feedPath else null,
            customFeedLastUrl = if (feedSource == ToolFeedSource.URL) feedPath else null,
          ),
          update = settings.update.copy(
            updateQualityFilter = updateFilter
          )
        ).apply {
          Logger.info("Updated toolbox settings: $this")
        }
      }
    }
    catch (ex: Exception) {
      Logger.error(ex)
      return TbeAccessCommandResult.Failed("Cannot update toolbox update settings: feed $feedSource ; feed path $feedPath; update filter $updateFilter")
    }

    // Triggers a refresh so the new feed is read. Its result is discarded, so Ok comes back even
    // when the refresh fails.
    executeCheckForUpdates()
    return TbeAccessCommandResult.Ok
  }

  private fun executeForceLogsFlush(): TbeAccessCommandResult {
    com.jetbrains.toolbox.log.LogFlusher.forceFlush()
    return TbeAccessCommandResult.Ok
  }

  /**
   * Reads the toolbox channel's current tool. The !! throws when that channel or its state is
   * absent, and execute reports that as Failed.
   */
  private fun executeGetToolboxInfo(): TbeAccessCommandResult.ToolVersion {
    val tool = toolManager.channelState[WellKnownChannelId.toolbox]?.value?.tool!!
    return TbeAccessCommandResult.ToolVersion(
      tool.toolName,
      tool.versionName,
      tool.buildNumber,
      tool.ordinalBuildNumber,
    )
  }

  /**
   * Reads one key under the given preferences path and returns its string form as a one-element
   * list.
   */
  private fun executeGetUserPreferences(path: String, key: String): TbeAccessCommandResult {
    val euaVersion = JavaPreferences.read(path, key)
    return TbeAccessCommandResult.ListOfStrings(listOf(euaVersion.toString()))
  }

  /**
   * Fetches the agreement config from Koin's root scope by the type that EuaConfigData's
   * constructor expects.
   */
  private fun executeGetUserAgreementConfig(): TbeAccessCommandResult {
    val getKoin = getKoin()
    val rootScope = getKoin.scopeRegistry.rootScope
    return TbeAccessCommandResult.EuaConfigData(rootScope.get())
  }

  /**
   * Changes only the statistics enabled flag. An exception thrown during the update is logged and
   * returned as Failed.
   */
  private fun executeEnableStatistics(enabled: Boolean): TbeAccessCommandResult {
    try {
      settingsManager.updateSettings { settings ->
        settings.copy(
          statistics = settings.statistics.copy(enabled = enabled)
        )
      }
    }
    catch (ex: Exception) {
      Logger.error(ex)
      return TbeAccessCommandResult.Failed("Cannot update toolbox settings for setting statistics reporting to$enabled")
    }

    return TbeAccessCommandResult.Ok
  }

  /**
   * Reports the download cache size in kibibytes, or null when the disk usage state has no cache
   * entry.
   */
  private fun getDownloadCacheSize(): TbeAccessCommandResult {
    val downloadCache = diskUsageManager.state.value.downloadCache
    return TbeAccessCommandResult.LongValue(downloadCache?.size?.kibibytes)
  }

  /**
   * Passes force through unchanged and returns Ok once the cleanup call returns.
   */
  private suspend fun cleanUpDownloadCache(force: Boolean): TbeAccessCommandResult {
    diskUsageManager.cleanUpDownloadCache(force)
    return TbeAccessCommandResult.Ok
  }

  private fun updateChannelFilter(
    update: TbeAccessCommand.ChangeIdeUpdateQuality,
    channel: Channel,
  ) = channel.copy(updateFilter = update.updateFilter)

  /**
   * True only when the toolbox channel's current state offers an update. It is false when the
   * channel, its state or the option is missing.
   */
  private fun hasToolboxAvailableVersionToUpdate() =
    toolManager.channelState[WellKnownChannelId.toolbox]
      ?.value?.changeOptions?.update != null
}
