/*
 * Builds the tools-list view model: three StateFlows (installed tools, available tools,
 * subscriptions) are derived from manager flows, and user actions become coroutines launched on
 * the supplied scope. The installed list feeds eight flows, by position, into
 * InstalledToolsCombiner. The available list first waits for the feed and then recomputes from
 * i18n, connection state and environment policy. Actions that need consent only proceed when
 * ToolInstallationDialog returns true, and some turn non-fatal EnvironmentErrors into snackbars.
 * Top-level extensions turn a ToolDescription into a release chain and row view states.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.common.coroutines.flow.lastOrAwait
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.error.ToolError
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.getImage
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolRestartHelper
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.FeedSource
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.licensing.validAt
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.tools.provider.ProductLicenseProvider
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ContinueUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailableSubscriptions
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import kotlinx.datetime.Clock

import okio.Path
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.licensing.ProductIdBySalesCode
import com.jetbrains.toolbox.tools.toLocalizableString
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolActiveStatusRowViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolDescriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.PyCharmRenaming

/**
 * The init* arguments are the states shown before the first computed value. The two nullable
 * providers decide whether subscriptions are tracked at all. coroutineScope owns every coroutine
 * launched here except the dialog view models, which get a UI scope from their caller.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ToolsListViewModelImpl(override val isRemote: Boolean,
                             private val toolStateManager: ToolStateManager,
                             private val connectedToTbe: StateFlow<Boolean>,
                             private val toolSettingsManager: ToolSettingsManager,
                             private val toolProcessManager: ToolProcessManager,
                             private val toolLaunchManager: ToolLaunchManager,
                             private val applicationsRefresher: ApplicationsRefresher,
                             private val osIntegrationManager: OSIntegrationManager,
                             override val snackbarManager: SnackbarManager,
                             internal val settingsManager: SettingsManager,
                             private val environmentDescriptorManager: EnvironmentDescriptorManager,
                             private val uiLicenseAgreementManager: UILicenseAgreementManager,
                             private val launchRestrictionManager: LaunchRestrictionManager,
                             private val toolInstallationDialog: ToolInstallationDialog,
                             private val availableSubscriptionsProvider: AvailableSubscriptionsProvider?,
                             private val productLicenseProvider: ProductLicenseProvider?,
                             internal val clock: Clock,
                             override val i18n: StateFlow<I18n>,
                             override val coroutineScope: CoroutineScope,
                             initInstalledToolsList: DisplayedInstalledTools = DisplayedInstalledTools.StillLoading,
                             initAvailable: DisplayedAvailable = DisplayedAvailable.StillLoading,
                             initAvailableSubscriptions: DisplayedAvailableSubscriptions = DisplayedAvailableSubscriptions.Loading) : ToolsListViewModel {

  // mapState keeps the value synchronous, so readers see the current internal setting without
  // collecting.
  override val licenseUIEnabled: StateFlow<Boolean> =
    settingsManager.settings.mapState { it.internal.enableLicenseUI }
  // Passed through unchanged, so it reflects exactly what the launch manager tracks.
  override val currentlyOpening: StateFlow<Set<ChannelId>> = toolLaunchManager.currentlyOpening

  // Shares the same state and launch managers as the rest of the class and is used only by
  // restart.
  private val toolRestartHelper = ToolRestartHelper(toolStateManager, toolLaunchManager)

  // Receives this view model, and is initialized before `installed` because property initializers
  // run in declaration order.
  private val installedToolsCombiner = InstalledToolsCombiner(this)

  // The values reach InstalledToolsCombiner by position: the order below is the order it reads them in.
  override val installed: StateFlow<DisplayedInstalledTools> = flow {
    // combine emits nothing until every one of the eight flows has produced a value, so
    // initInstalledToolsList stays visible until then. `{ it }` passes the raw array, and
    // transform lets the combiner emit zero or more list states per array. allowUninstallation
    // arrives as null when there is no descriptor or no tools section.
    emitAll(combine(listOf<Flow<Any?>>(
      i18n,
      toolStateManager.getOrderedTools(),
      toolSettingsManager.getCompactSettings(),
      toolProcessManager.statusPerChannel,
      environmentDescriptorManager.environmentDescriptor.map { it?.tools?.allowUninstallation },
      settingsManager.settings.map { it.advanced.showInstalledBuild },
      launchRestrictionManager.prohibitions,
      connectedToTbe,
    )) { it }.transform { values -> with(installedToolsCombiner) { combine(values) } })
  }.stateIn(coroutineScope, SharingStarted.Eagerly, initInstalledToolsList)

  // initAvailable is the starting value. The suspending block below produces the flow that follows
  // it.
  override val available = coroutineScope.createFromSuspending(initAvailable) {
    // The feed is requested in a child coroutine and awaited at once, so combineStates only starts
    // after the list is obtained.
    val availableToolsList = coroutineScope.async {
      toolStateManager.getAvailableToolsList()
    }
    combineStates(i18n,
            availableToolsList.await(),
            connectedToTbe,
            environmentDescriptorManager.environmentDescriptor.mapState {
              // When there is no descriptor or no tools section, installation counts as allowed.
              it?.tools?.allowInstallation ?: true
            },) { currentI18n,
                  availableToolsListModel,
                  connected,
                  isToolInstallAllowed ->

      if (!isToolInstallAllowed) {
        // The policy check comes first, so a prohibition wins over every loading or connection
        // case below.
        return@combineStates DisplayedAvailable.InstallationProhibited
      }

      // While connected locally, keep showing loading until the feed comes from the IDE feed source.
      if (!isRemote && availableToolsListModel.feedSource !is FeedSource.Ides && connected ) {
        // Remote views skip this check. For example, a local view that is connected but still has
        // a feed from a source other than Ides gets StillLoading. The same local view while
        // disconnected falls through and shows whatever feed it has.
        return@combineStates DisplayedAvailable.StillLoading
      }

      val toolsList = availableToolsListModel.tools

      // If the feed is empty and there is no connection, keep showing loading
      if (!connected && toolsList.isEmpty()) {
        return@combineStates DisplayedAvailable.StillLoading
      }

      // A single instant is taken per recomputation, so every tool's license is checked against
      // the same time. A license that is not valid then is dropped to null. Nothing re-evaluates
      // expiry until another input emits.
      val currentTime = clock.now()
      val availableToolViewStates = toolsList.map { availableTool ->
        AvailableToolViewState(
          availableTool.toolId,
          availableTool.name,
          currentI18n.tr(availableTool.description),
          availableTool.vendor,
          availableTool.icon?.getImage(),
          availableTool.latestStableVersionName,
          availableTool.latestStableBuild,
          availableTool.freshnessPeriod,
          availableTool.licenseInfo?.takeIf { it.validAt(currentTime) },
          availableTool.languages,
          availableTool.htmlDescription?.let { currentI18n.tr(it) },
          DistributionId(availableTool.toolId, availableTool.latestStableVersionName, availableTool.latestStableBuild))
      }

      // The connection flag travels with the list so the view can tell live data from cached data.
      DisplayedAvailable.Tools(availableToolViewStates, connected)
    }
  }

  // Both providers must exist. With either one missing, the flow is fixed at an empty subscription
  // list and never changes.
  override val availableSubscriptions: StateFlow<DisplayedAvailableSubscriptions> = if (availableSubscriptionsProvider != null && productLicenseProvider != null) {
    // flatMapLatest cancels the previous provider combination on every connection change. Going
    // offline therefore switches straight to Loading instead of keeping stale subscriptions.
    connectedToTbe.flatMapLatest { connected ->
      if (!connected) {
        return@flatMapLatest flowOf(DisplayedAvailableSubscriptions.Loading)
      }

      combine(availableSubscriptionsProvider.state,
              productLicenseProvider.state) { subscriptions, status ->
        if (status.paidTba) {
          DisplayedAvailableSubscriptions.Subscriptions.empty
        }
        else {
          DisplayedAvailableSubscriptions.Subscriptions(subscriptions.map { SubscriptionViewState.of(it) })
        }
      }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, initAvailableSubscriptions)
  }
  else {
    MutableStateFlow(DisplayedAvailableSubscriptions.Subscriptions.empty)
  }

  // Steps run in a fixed order: resolve the build from the feed, ask the installation dialog with
  // the canInstall result, accept the license agreement, then install. Declining the dialog or the
  // agreement ends the coroutine silently. A feed with no matching build raises ToolNotFoundInFeed
  // before any dialog appears.
  override fun install(toolId: ToolId,
                       toolName: String,
                       stableVersionName: String,
                       latestBuildNumber: BuildNumber,
                       isUnmanaged: Boolean) {
    coroutineScope.launch {
      try {
        val installedTool = toolStateManager.getAvailableToolBuild(toolId, stableVersionName, latestBuildNumber).lastOrAwait()
                            ?: throw ToolError.ToolNotFoundInFeed(toolId, latestBuildNumber)

        val userAllowsInstallation = toolInstallationDialog.showDialog(
          toolStateManager.canInstall(toolId, stableVersionName, latestBuildNumber))
        if (!userAllowsInstallation) {
          return@launch
        }

        if (uiLicenseAgreementManager.acceptLicenseAgreement(toolName, installedTool.licenseAgreement)) {
          toolStateManager.install(toolId, stableVersionName, latestBuildNumber, isUnmanaged)
        }
      }
      catch (e: Throwable) {
        // Only EnvironmentErrors that are not fatal by isFatal become a snackbar. Anything else is
        // rethrown unchanged into the launching scope.
        if (e !is EnvironmentError) throw e
        if (e.isFatal()) throw e
        notifyError(e)
      }
    }
  }

  // Uses the same error filter as install: non-fatal EnvironmentErrors are shown, and everything
  // else is rethrown.
  override fun installLocalCounterpart(channelId: ChannelId) {
    coroutineScope.launch {
      try {
        toolStateManager.installLocalCounterpart(channelId)
      }
      catch (e: Throwable) {
        if (e !is EnvironmentError) throw e
        if (e.isFatal()) throw e
        notifyError(e)
      }
    }
  }

  // The update runs only when the dialog fed with canUpdate returns true. There is no catch here,
  // so failures reach the scope directly.
  override fun updateApplication(channelId: ChannelId) {
    coroutineScope.launch {
      val userAllowsUpdate = toolInstallationDialog.showDialog(toolStateManager.canUpdate(channelId))
      if (userAllowsUpdate) {
        toolStateManager.update(channelId)
      }
    }
  }

  // Unlike a single update, no confirmation dialog is shown for updating all tools.
  override fun updateAll() {
    coroutineScope.launch {
      toolStateManager.updateAll()
    }
  }

  // The refresh is tagged as a user request with no further detail.
  override fun scheduleApplicationsListRefresh() {
    coroutineScope.launch {
      applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST(null))
    }
  }

  // wait = true makes the launch suspend until the tool returns. The channel is refreshed only
  // afterwards, so the state reflects what the wizard changed. The Job lets callers join or cancel
  // the whole sequence.
  override fun launchSetupWizard(channelId: ChannelId, toolId: ToolId): Job = coroutineScope.launch {
    launchTool(channelId, toolId, wait = true, RunAsMode.RunAsUser)
    toolStateManager.refresh(channelId)
  }

  // Suspends in the caller's coroutine instead of launching on this scope, so callers can await
  // the launch outcome.
  override suspend fun launchTool(channelId: ChannelId, toolId: ToolId, wait: Boolean, runAs: RunAsMode?, runInSplitMode: Boolean?) {
    toolLaunchManager.launchTool(channelId, toolId, wait = wait, runAs = runAs, runInSplitMode = runInSplitMode)
  }

  override suspend fun launchTool(executable: Path, arguments: List<String>, runAsMode: RunAsMode) {
    toolLaunchManager.launchTool(executable, arguments, runAsMode)
  }

  // If no process is found for the channel, nothing happens. force is passed through unchanged.
  override fun shutdownTool(channelId: ChannelId, force: Boolean) {
    coroutineScope.launch {
      val installedTool = toolProcessManager.findByChannelId(channelId)
      installedTool?.shutdown(force)
    }
  }

  // A new dialog view model is created on every call. It runs on the caller's UI scope, so its
  // work ends with that scope rather than with this view model.
  override fun uninstall(channelId: ChannelId, uiCoroutineScope: CoroutineScope): UninstallToolDialogViewModel = UninstallToolDialogViewModelImpl(
    channelId,
    toolStateManager,
    toolProcessManager,
    uiCoroutineScope)

  // Built the same way as the uninstall dialog: a fresh instance per call, bound to the caller's
  // UI scope.
  override fun stopProcessesToUpdate(channelId: ChannelId, uiCoroutineScope: CoroutineScope): ContinueUpdateDialogViewModel = ContinueUpdateDialogViewModelImpl(
    channelId,
    toolStateManager,
    toolProcessManager,
    uiCoroutineScope)

  // The launch restriction for the channel is lifted before the install or update is cancelled, so
  // the tool is not left blocked once the cancel completes.
  override fun cancel(channelId: ChannelId) {
    coroutineScope.launch {
      launchRestrictionManager.allowLaunch(channelId)
      toolStateManager.cancelInstallOrUpdate(channelId)
    }
  }

  // Records the given build as skipped. No confirmation is requested.
  override fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber) {
    coroutineScope.launch {
      toolStateManager.skipUpdate(channelId, buildNumber)
    }
  }

  // Gated like a normal update, but the dialog receives canUpdateToSkipped.
  override fun updateToSkipped(channelId: ChannelId) {
    coroutineScope.launch {
      val userAllowsUpdate = toolInstallationDialog.showDialog(toolStateManager.canUpdateToSkipped(channelId))
      if (userAllowsUpdate) {
        toolStateManager.updateToSkipped(channelId)
      }
    }
  }

  // Gated like an update, but the dialog receives canDowngrade.
  override fun downgrade(channelId: ChannelId) {
    coroutineScope.launch {
      val userAllowsDowngrade = toolInstallationDialog.showDialog(toolStateManager.canDowngrade(channelId))
      if (userAllowsDowngrade) {
        toolStateManager.downgrade(channelId)
      }
    }
  }

  // Forwarded to the state manager on this scope without waiting for the result.
  override fun revealed(toolId: ToolId) {
    coroutineScope.launch {
      toolStateManager.revealed(toolId)
    }
  }

  // The indices are passed as given. Range checking is left to the state manager.
  override fun reorderTools(fromIndex: Int, toIndex: Int) {
    coroutineScope.launch {
      toolStateManager.reorderTools(fromIndex, toIndex)
    }
  }

  // If the channel has no installed tool, the action ends without feedback. If a tool exists but
  // has no log path, a snackbar names that tool instead.
  override fun showLogs(channelId: ChannelId) {
    coroutineScope.launch {
      val tool = toolStateManager.getInstalledTool(channelId).value ?: return@launch
      val logs = toolSettingsManager.getLogs(channelId)
      if (logs != null) {
        osIntegrationManager.openPath(logs)
      }
      else {
        snackbarManager.showSnackbar(snackbarManager.toolLogsNotFound(tool.toolName))
      }
    }
  }

  override fun restart(channelId: ChannelId) {
    coroutineScope.launch {
      val state = toolRestartHelper.restart(channelId)
      if (state is ToolRestartHelper.RestartResult.Failure) {
        // The tool name is looked up only on failure. If the tool is no longer found, the error is
        // reported with an empty name.
        val toolName = toolStateManager.getInstalledTool(channelId).value?.toolName ?: ""
        notifyError(ToolError.RestartFailed(toolName))
      }
    }
  }

  // Runs in its own coroutine so the caller's catch block returns at once. The message is
  // localized with the language current when the coroutine runs.
  private fun notifyError(error: EnvironmentError) {
    coroutineScope.launch {
      snackbarManager.showSnackbar(snackbarManager.inAppNotification(localize(error.localized, i18n.value)))
    }
  }
}

private val AppSalesCode = ProductIdBySalesCode("ALL")

private val DulSalesCode = ProductIdBySalesCode("DUL")

// The pending update is shown as a second release only when it has release notes and differs from the installed build.
fun ToolDescription.release(): Release {
    // An UpdateItem is built only when there is a pending update, combining it with the current
    // status and any failed update.
    val updateAdditionalInfoViewState = changeOptions
        .update
        ?.let { udpate ->
            InstalledToolViewState.UpdateItem.from(udpate, changeOptions.status, changeOptions.failedUpdate)
        }
    val newUpdate = updateAdditionalInfoViewState
        ?.takeIf {
            // Either the version name or the build number must differ. An update from 1.0 (build
            // 100) to 1.0 (build 101) keeps the same name, yet a second release appears.
            it.whatsNew != null && (versionName != it.distributionId.versionName ||
                    buildNumber != it.distributionId.buildNumber)
        }

    // The chain is at most two deep. The pending update, when kept, becomes previousRelease, and
    // its own previousRelease is always null.
    return Release(
        versionName = versionName,
        buildNumber = buildNumber,
        releaseDate = releaseDate,
        previousRelease = newUpdate?.let { update ->
            Release(
                versionName = update.distributionId.versionName,
                buildNumber = update.distributionId.buildNumber,
                releaseDate = update.releaseDate,
                previousRelease = null
            )
        }
    )
}

/**
 * Delegates entirely to PyCharmRenaming, which may return null.
 */
internal fun ToolDescription.getAdditionalVersionInfo(i18n: I18n): String? = PyCharmRenaming.getAdditionalVersionInfo(this, i18n)

/**
 * Strings are read from i18n.value once per call, so a later language change only shows after this
 * is called again. The progress view model is the exception, since it gets the flow itself. Idle,
 * Refreshing and Terminal states show no status row.
 */
fun ToolDescription.toContentMode(i18n: StateFlow<I18n>): ToolDescriptionViewState.ContentMode = when (val state = state) {
    is ToolDescription.State.Idle, is ToolDescription.State.Refreshing, is ToolDescription.State.Terminal -> ToolDescriptionViewState.ContentMode.NoContent
    is ToolDescription.State.ConfigurationPending -> {
        // The status text depends on the restart phase: the localized title while idle, "Closing…"
        // while the tool stops, and a force-restart hint naming the tool if stopping failed.
        ToolDescriptionViewState.ContentMode.PendingStatus(
            status = when (state.restartState) {
                is ChannelState.SupportRestart.State.Idle -> localize(state.title, i18n.value)
                is ChannelState.SupportRestart.State.ToolIsStopping -> i18n.value.tr("Closing…")
                is ChannelState.SupportRestart.State.FailedToStopTool -> {
                    i18n.value.tr(
                        "{{appName}} failed to quit. Force restart to apply new settings…",
                        "appName" to toolName
                    )
                }
            },
            canForceStopTool = state.isCancelable,
        )
    }
    is ToolDescription.State.UpdatePending -> {
        // Idle and FailedToStopTool share the localized pause reason. While the tool is stopping,
        // the reason becomes "Closing…".
        val reason = when (state.restartState) {
            ChannelState.SupportRestart.State.Idle, is ChannelState.SupportRestart.State.FailedToStopTool -> {
                localize(state.reason.toLocalizableString(toolName), i18n.value)
            }
            is ChannelState.SupportRestart.State.ToolIsStopping -> {
                i18n.value.tr("Closing…")
            }
        }
        // Example: while idle, a reason R shows as "Update is paused: R". While stopping, only
        // "Closing…" is shown, without the prefix.
        val status = when (state.restartState) {
            ChannelState.SupportRestart.State.Idle, is ChannelState.SupportRestart.State.FailedToStopTool -> {
                i18n.value.tr("Update is paused: {{reason}}", "reason" to reason)
            }
            is ChannelState.SupportRestart.State.ToolIsStopping -> {
                reason
            }
        }
        // The accessible text always uses the paused template. While stopping it reads "Update to
        // V is paused: Closing…", with V from accessibleVersion.
        ToolDescriptionViewState.ContentMode.PendingUpdateTooltip(
            status = status,
            accessibleStatus = i18n.value.tr(
                "Update to {{version}} is paused: {{reason}}",
                "version" to accessibleVersion(state.updateVersionName),
                "reason" to reason
            )
        )
    }
    is ToolDescription.State.Updating -> {
        // A progress view model exists only when the state carries progress. Otherwise the row
        // shows status text alone.
        val progressState = state.progressState?.let { ActionProgressViewModelImpl(it, i18n) }
        val toolActiveStatusRowViewState = ToolActiveStatusRowViewState(
            status = SingleStateFlow(localize(state.title, i18n.value)),
            canForceStopTool = state.isCancelable,
            progressViewModel = progressState
        )

        // While a configurator is being applied, the same row is wrapped as DelayedActiveStatus
        // instead of ActiveStatus.
        if (state.isApplyingConfigurator()) {
            ToolDescriptionViewState.ContentMode.DelayedActiveStatus(
                toolActiveStatusRowViewState = toolActiveStatusRowViewState
            )
        } else {
            ToolDescriptionViewState.ContentMode.ActiveStatus(
                toolActiveStatusRowViewState = toolActiveStatusRowViewState
            )
        }
    }
    is ToolDescription.State.Uninstalling -> {
        // Uninstalling always shows an active row with no progress view model.
        ToolDescriptionViewState.ContentMode.ActiveStatus(
            toolActiveStatusRowViewState = ToolActiveStatusRowViewState(
                status = SingleStateFlow(localize(state.title, i18n.value)),
                canForceStopTool = state.isCancelable,
                progressViewModel = null
            )
        )
    }
}

/**
 * Maps each of the three domain statuses to the view-state status of the same name.
 */
internal fun ToolDescription.LocalCounterpartStatus.toLocalCounterpartStatus() = when (this) {
    ToolDescription.LocalCounterpartStatus.NotNeeded -> InstalledToolViewState.LocalCounterpartStatus.NotNeeded
    ToolDescription.LocalCounterpartStatus.Missing -> InstalledToolViewState.LocalCounterpartStatus.Missing
    ToolDescription.LocalCounterpartStatus.Installed -> InstalledToolViewState.LocalCounterpartStatus.Installed
}

/**
 * The tool as a project row shows it: its status row and its version.
 */
fun ToolDescription.toViewState(i18n: StateFlow<I18n>): ToolDescriptionViewState = ToolDescriptionViewState(
    toContentMode(i18n),
    versionName,
    versionName,
    null,
    null,
    counterpartStatus.toLocalCounterpartStatus(),
    revisionInfo,
)
