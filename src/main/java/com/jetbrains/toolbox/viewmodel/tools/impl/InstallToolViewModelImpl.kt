/*
 * Drives the confirmation dialog for installing or updating one tool build, either on this machine
 * or on a chosen SSH environment. Local install state is read on demand from the tool manager's
 * model, looked up by the optional channel id. SSH state is a chain of eagerly shared flows: the
 * selected environment, then its raw interfaces, then the remote installed-tools list, then the
 * entry matching this build's branch, and finally a version comparison. Local install, update,
 * launch and cancel first clear a Feedjet modal from the global UI state. Remote requests and
 * launches run in coroutines on the supplied scope.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.feedjet.FeedjetBuilds
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.ToolLaunchTarget
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDateTime
import org.tinylog.kotlin.Logger

/**
 * A non-null channelId means the dialog updates an existing local installation. A null channelId
 * means a fresh install, so local update and launch then do nothing.
 */
class InstallToolViewModelImpl(
  private val toolBuild: ToolBuild,
  private val feedjetBuilds: FeedjetBuilds?,
  private val uiGlobalState: UIGlobalState,
  private val toolManager: ToolManager,
  private val toolLaunchManager: ToolLaunchManager,
  private val providerViewManager: ProviderViewManager,
  private val snackbarManager: SnackbarManager,
  private val i18n: StateFlow<I18n>,
  private val coroutineScope: CoroutineScope,
  private val channelId: ChannelId?
) {

  val downloadSize: Long = toolBuild.build.downloadSize
  val toolBuildNumber: String = toolBuild.build.id.toString()

  val selectedTarget = MutableStateFlow<InstallTarget>(InstallTarget.Local)
  val selectedSshEnvironment = MutableStateFlow<DevEnvironment?>(null)

  /**
   * Only environments whose plugin id is exactly "ssh" are kept. Eager sharing starts collecting
   * on the scope at construction, so the list starts empty and stays current without any UI
   * subscriber.
   */
  val sshEnvironments: StateFlow<List<DevEnvironment>> = providerViewManager.environments.map { environments ->
    environments.filter { it.pluginId == "ssh" }
  }.stateIn(coroutineScope, SharingStarted.Eagerly, emptyList())

  // Installed copy of this tool on the selected SSH environment, matched by the build's branch
  private val sshInstalledToolState: StateFlow<SshInstalledToolState?> = selectedSshEnvironment.flatMapLatest { env ->
    if (env == null) flowOf(null)
    else {
      Logger.debug("SSH environment selected: ${env.name.value}, subscribing to rawInterfaces")
      // flatMapLatest drops the previous environment's subscription whenever the selection or its
      // interfaces change, so results from an earlier environment cannot replace the current one.
      env.rawInterfaces.flatMapLatest { rawInterfaces ->
      if (rawInterfaces == null) {
        Logger.debug("No rawInterfaces available for ${env.name.value}")
        flowOf(null)
      } else {
        // When this build has no branch name, only remote installs whose branch is also null will
        // match.
        val targetBranch = toolBuild.build.revisionInfo?.branchName
        Logger.debug("Got rawInterfaces for ${env.name.value}, looking for tool ${toolBuild.tool.toolId} (branch: $targetBranch)")
        // The remote list is ordered, and the first entry with a matching branch wins. Each entry
        // pairs a remote channel id with its tool description.
        rawInterfaces.remoteToolService.getOrderedInstalledTools(toolBuild.tool.toolId).map { installedTools ->
          installedTools.firstOrNull { it.second.revisionInfo?.branchName == targetBranch }?.let { (channelId, toolDescription) ->
            Logger.debug("Found tool ${toolBuild.tool.toolId} on SSH: version=${toolDescription.versionName}, build=${toolDescription.buildNumber}, branch=${toolDescription.revisionInfo?.branchName}, channelId=$channelId")
            // A release date that fails to parse becomes null through runCatching instead of
            // failing the whole flow.
            SshInstalledToolState(
              channelId = channelId,
              info = InstalledToolInfo(
                toolDescription.versionName,
                toolDescription.buildNumber.toString(),
                toolDescription.releaseDate?.let { runCatching { LocalDateTime.parse(it) }.getOrNull() }
              )
            )
          } ?: run {
            Logger.debug("Tool ${toolBuild.tool.toolId} (branch: $targetBranch) not found on SSH")
            null
          }
        }
      }
      }
    }
  }.stateIn(coroutineScope, SharingStarted.Eagerly, null)

  private val sshInstalledToolInfo: StateFlow<InstalledToolInfo?> =
    sshInstalledToolState.map { it?.info }.stateIn(coroutineScope, SharingStarted.Eagerly, null)

  /**
   * Stays NotInstalled until remote data arrives and whenever no matching install is found.
   */
  val sshVersionComparison: StateFlow<VersionComparisonResult> =
    sshInstalledToolInfo.map { computeVersionComparison(it) }.stateIn(coroutineScope, SharingStarted.Eagerly, VersionComparisonResult.NotInstalled)

  val toolName: String
    get() {
      return toolBuild.tool.name
    }

  val toolVersion: String
    get() {
      return toolBuild.version.name
    }

  val icon: ImageId?
    get() {
      return toolBuild.version.icon
    }

  val buildDateTime: LocalDateTime?
    get() {
      return toolBuild.build.buildDateTime
    }


  fun isUpdate(): Boolean {
    return this.channelId != null
  }

  /**
   * Reads the tool manager's current snapshot on every access rather than observing it. It is null
   * when there is no channel id or the channel has no tool.
   */
  val localInstalledToolInfo: InstalledToolInfo?
    get() {
      val channelId = this.channelId
      if (channelId != null) {
        val channelState = toolManager.model.value[channelId]
        channelState?.tool?.let {
          return InstalledToolInfo(it.versionName, it.buildNumber.toString(), it.buildDateTime)
        }
      }
      return null
    }

  val localVersionComparison: VersionComparisonResult
    get() = computeVersionComparison(localInstalledToolInfo)

  /**
   * If either version string fails to parse, the result is NotInstalled, the same as having no
   * installation. Example: installed 1.2 against this 1.3 gives Upgrade. Both at 1.3 with
   * different build strings gives SameVersionUpdate. Both at 1.3 with equal build strings gives
   * SameBuild. Installed 1.4 gives NewerVersionInstalled.
   */
  private fun computeVersionComparison(installedInfo: InstalledToolInfo?): VersionComparisonResult {
    if (installedInfo == null) return VersionComparisonResult.NotInstalled

    val currentVersion = Version.parseOrNull(installedInfo.versionName)
    if (currentVersion == null) return VersionComparisonResult.NotInstalled

    val nextVersion = Version.parseOrNull(toolVersion)
    if (nextVersion == null) return VersionComparisonResult.NotInstalled

    val comp = nextVersion.compareTo(currentVersion)
    return when {
      comp > 0 -> VersionComparisonResult.Upgrade(installedInfo)
      comp == 0 && toolBuildNumber != installedInfo.buildNumber ->
        VersionComparisonResult.SameVersionUpdate(installedInfo)
      comp == 0 && toolBuildNumber == installedInfo.buildNumber ->
        VersionComparisonResult.SameBuild(installedInfo)
      comp < 0 -> VersionComparisonResult.NewerVersionInstalled(installedInfo)
      else -> VersionComparisonResult.NotInstalled
    }
  }

  /**
   * The Toolbox app itself is moved into its well-known channel with updateTo instead of being
   * side-installed. The unmanaged flag only reaches sideInstall.
   */
  fun install(unmanaged: Boolean) {
    Logger.info("Accepted installation of $toolBuild")
    resetGlobalState()
    if (toolBuild.tool.toolId == WellKnownApplications.toolbox) toolManager.updateTo(WellKnownChannelId.toolbox, toolBuild)
    else toolManager.sideInstall(toolBuild, unmanaged)
  }

  /**
   * SSH install is offered only when Feedjet builds were supplied; both SSH actions return early
   * without them.
   */
  val canInstallOnSsh: Boolean get() = feedjetBuilds != null

  /**
   * Returns silently when no environment is selected. The coroutine suspends until the environment
   * exposes non-null raw interfaces, and the snackbar appears only after the remote install call
   * returns. The modal is not reset here, so the dialog stays open.
   */
  fun installOnSsh() {
    feedjetBuilds ?: return
    val env = selectedSshEnvironment.value ?: return
    Logger.info("Accepted installation of $toolBuild on SSH environment `${env.name.value}`")
    coroutineScope.launch {
      env.rawInterfaces.filterNotNull().first().remoteToolService.install(toolBuild.tool.toolId, toolBuild.version.name, toolBuild.build.id, false)
      snackbarManager.showSnackbar(snackbarManager.inAppNotification("Installation requested. You can wait or close this window."))
    }
  }

  /**
   * Needs a matched remote installation to proceed. It then sends the same install request, with
   * the same arguments, as installOnSsh.
   */
  fun updateOnSsh() {
    feedjetBuilds ?: return
    val env = selectedSshEnvironment.value ?: return
    val state = sshInstalledToolState.value ?: return
    val channelId = state.channelId
    Logger.info("Accepted update of $toolBuild on SSH environment `${env.name.value}`")
    coroutineScope.launch {
      env.rawInterfaces.filterNotNull().first().remoteToolService.install(toolBuild.tool.toolId, toolBuild.version.name, toolBuild.build.id, false)
      snackbarManager.showSnackbar(snackbarManager.inAppNotification("Update requested. You can wait or close this window."))
    }
  }

  /**
   * Does nothing for fresh installs, where channelId is null.
   */
  fun update() {
    val channelId = this.channelId
    if (isUpdate() && channelId != null) {
      Logger.info("Accepted update of $toolBuild")
      resetGlobalState()
      toolManager.updateTo(channelId, toolBuild)
    }
  }

  fun cancel() {
    resetGlobalState()
  }

  /**
   * The modal is cleared and the launch started only when the channel still has an entry in the
   * tool manager's model.
   */
  fun launch() {
    val channelId = this.channelId
    if (channelId != null) {
      val installedTool = toolManager.model.value[channelId]
      if (installedTool != null) {
        resetGlobalState()
        coroutineScope.launch {
          toolLaunchManager.launchTool(channelId, installedTool.tool.toolId)
        }
      }
    }
  }

  /**
   * Launches through the environment's own launch manager rather than the local one. It rewraps
   * the remote channel id's value as a ChannelId.
   */
  fun launchSshTool() {
    val env = selectedSshEnvironment.value ?: return
    val state = sshInstalledToolState.value ?: return
    val channelId = state.channelId
    coroutineScope.launch {
      env.toolLaunchManager.launchTool(null) { ToolLaunchTarget(ChannelId(channelId.value), toolBuild.tool.toolId) }
    }
  }

  /**
   * Only a FeedjetItem modal is replaced with Normal; any other UI state is left as it is.
   */
  private fun resetGlobalState() {
    uiGlobalState.updateState { curr -> if (curr is UIModalState.FeedjetItem) UIModalState.Normal else curr }
  }

  /**
   * Clears the modal, then asks the global UI state to show the environment, identified by its
   * plugin id and environment id.
   */
  private suspend fun openSshEnvironment(environment: DevEnvironment) {
    resetGlobalState()
    uiGlobalState.processEvent(
      UIEvent.GatewayShowEnvironment(
        environment.pluginId,
        environment.id.environmentId
      )
    )
  }
}
