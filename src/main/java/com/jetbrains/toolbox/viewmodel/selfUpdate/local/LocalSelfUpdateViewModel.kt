/*
 * Builds the self-update screen's view state from the Toolbox channel state, update settings, the
 * available-tools catalogue and restart blockers, and handles the user's requests to install an
 * update or change the update quality. The combined state flow is the shared source of truth.
 * update(force) reads its current value to choose a result, and the private update() reads it
 * again for the writability check before asking the tool manager to update. changeUpdateTo only
 * writes settings, and the new choice reaches the view when the settings flow makes state
 * recompute.
 */
package com.jetbrains.toolbox.viewmodel.selfUpdate.local

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.coroutines.flow.DerivedStateFlow
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ApplicationQuality
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.asVersionValues
import com.jetbrains.toolbox.tools.provider.queryBuildInfoOrNull
import com.jetbrains.toolbox.tools.provider.queryVersionsInfoOrNull
import com.jetbrains.toolbox.tools.provider.toQualities
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel.UpdateResult
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import com.jetbrains.toolbox.viewmodel.tools.normalizeQualityOptions

import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.stateIn

import org.tinylog.kotlin.Logger

/**
 * The given coroutine scope hosts the eager sharing of state, so the combination keeps running for
 * as long as that scope is active.
 */
class LocalSelfUpdateViewModel(
  private val toolManager: ToolManager,
  private val settingsManager: SettingsManager,
  restartInhibitor: AppRestartInhibitor,
  private val availableTools: AvailableToolsFacade,
  private val notificationManager: NotificationManager,
  private val osIntegrationManager: OSIntegrationManager,
  private val coroutineScope: CoroutineScope,
) : SelfUpdateViewModel {

  /**
   * Recomputed whenever the tool model, settings, available-tools version or restart blockers
   * change. Sharing starts eagerly, and until the first combination arrives the initial value
   * below reports viewStateLoading = true.
   */
  override val state: StateFlow<SelfUpdateViewState> = combine(
    toolManager.model,
    settingsManager.settings,
    availableTools.observeAvailableToolsVersion().asVersionValues(),
    restartInhibitor.restartBlockedBy,
  ) { tools, settings, toolsVersion, restartBlockedBy ->
    val channelState = tools[WellKnownChannelId.toolbox]
    val changeOptions = channelState?.changeOptions
    val availableUpdate = changeOptions?.update
    // When there is no Toolbox channel state, the status is null and this flag is false.
    val directoryIsNotWritable = channelState?.changeOptions?.status == ChangeOptions.Status.DirectoryIsNotWritable
    val selectedUpdateToOption = settings.update.filter.quality

    // If the catalogue has no version info, the quality list is empty, and normalizeQualityOptions
    // receives no options to pick from.
    val toolboxQualities = availableTools
      .versions
      .queryVersionsInfoOrNull(
        toolId = WellKnownApplications.toolbox,
        version = AvailableToolsVersion.Min(toolsVersion)
      )?.toQualities() ?: emptyList()

    // An option counts as selected only when its order equals the order of the quality stored in
    // settings; names and descriptions are not compared.
    val updateToOptions = toolboxQualities.map { quality ->
      InstalledToolSettingsViewState.UpdateOption(
        order = quality.order,
        text = quality.name,
        description = quality.description,
        isSelected = quality.order == selectedUpdateToOption.order,
        avoidBetterQualities = quality.avoidBetterQualities
      )
    }
    // Only ActiveConnection blockers are counted here. UpdatingTool blockers are reduced to their
    // owners on the next line, and any other blocker kind is left out of both.
    val activeConnectionsCount = restartBlockedBy.count { it is AppRestartInhibitor.BlockOwner.ActiveConnection }
    val nonIdleTools = restartBlockedBy.filterIsInstance<AppRestartInhibitor.BlockOwner.UpdatingTool>().map { it.owner }

    // A build the channel is already targeting takes precedence over the update offered in change
    // options, so the displayed version follows the build in progress.
    val installingBuild = (channelState as? ChannelState.HasTargetBuild)?.build
    val update = installingBuild ?: availableUpdate?.build
    val (availableUpdateOptions, selectedOption) = normalizeQualityOptions(updateToOptions, selectedUpdateToOption)

    // With no build, the view reports that nothing is available but still carries the writability
    // flag, the quality options and the blocker information.
    val viewState = if (update == null) {
      SelfUpdateViewState(
        updateRunning = false,
        updateAvailable = false,
        downloadingProgress = null,
        updateDownloaded = false,
        directoryIsNotWritable = directoryIsNotWritable,
        version = "",
        nameAndVersion = "",
        whatsNew = null,
        updateToOptions = availableUpdateOptions,
        selectedUpdateToOption = selectedOption,
        activeConnectionsCount = activeConnectionsCount,
        nonIdleTools = nonIdleTools,
        viewStateLoading = false,
      )
    } else {
      val version = update.version.name
      // Progress is a flow only while downloading, sampled at most once every 1000 ms. It is fixed
      // at 1 while verifying or unpacking and is null in every other state.
      val downloadingProgressFlow = when {
        channelState is ChannelState.Downloading -> DerivedStateFlow(
          { channelState.progress.value.value },
          channelState.progress.value.sample(1000L)
        )
        channelState is ChannelState.Verifying || channelState is ChannelState.Unpacking -> MutableStateFlow(1f)
        else -> null
      }
      // Examples: Downloading gives running true and downloaded false; SelfUpdatePending gives
      // running false and downloaded true; Idle gives both false.
      val isUpdating = channelState !is ChannelState.Idle && channelState !is ChannelState.Refreshing && channelState !is ChannelState.SelfUpdatePending && channelState !is ChannelState.RefreshingPendingSelfUpdate
      val isPending = channelState is ChannelState.SelfUpdatePending || channelState is ChannelState.RefreshingPendingSelfUpdate

      SelfUpdateViewState(
        updateRunning = isUpdating,
        updateAvailable = true,
        downloadingProgress = downloadingProgressFlow,
        updateDownloaded = isPending,
        directoryIsNotWritable = directoryIsNotWritable,
        version = version,
        nameAndVersion = "Toolbox App $version",
        whatsNew = update.build.whatsNew,
        updateToOptions = availableUpdateOptions,
        selectedUpdateToOption = selectedOption,
        activeConnectionsCount = activeConnectionsCount,
        nonIdleTools = nonIdleTools,
        viewStateLoading = false,
      )
    }

    viewState
  }.stateIn(
    scope = coroutineScope,
    started = SharingStarted.Eagerly,
    initialValue = SelfUpdateViewState(
      updateRunning = false,
      updateAvailable = false,
      downloadingProgress = MutableStateFlow(0f),
      updateDownloaded = false,
      directoryIsNotWritable = false,
      version = "",
      nameAndVersion = "",
      whatsNew = null,
      updateToOptions = emptyList(),
      selectedUpdateToOption = InstalledToolSettingsViewState.UpdateOption(
        order = 0,
        text = "",
        description = "",
        isSelected = false,
        avoidBetterQualities = false
      ),
      activeConnectionsCount = 0,
      nonIdleTools = emptyList(),
      viewStateLoading = true
    )
  )

  /**
   * Looks up the running build by its own build number and returns null when the catalogue has no
   * entry for it.
   */
  override suspend fun getWhatsNewInCurrentBuild(): WhatsNew? {
    val build = availableTools.builds.queryBuildInfoOrNull(BuildPredicate.specific(WellKnownApplications.toolbox, Build.buildNumber))
    return build?.whatsNew
  }

  /**
   * The checks run in order. Nothing available gives NothingToUpdate, and a running update gives
   * UpdateAlreadyInProgress. An update that is not yet downloaded is always scheduled, because
   * blockers are checked only before installing a downloaded one. For example, a downloaded update
   * with 2 active connections returns HasBlockers unless force is true.
   */
  override fun update(force: Boolean): UpdateResult {
    // A single snapshot is taken so that every branch judges the same state.
    val state = state.value
    return when {
      !state.updateAvailable -> UpdateResult.NothingToUpdate
      state.updateRunning -> UpdateResult.UpdateAlreadyInProgress
      !state.updateDownloaded -> update()
      force -> update()
      state.activeConnectionsCount <= 0 && state.nonIdleToolsCount <= 0 -> update()
      else -> {
        // Log the tools that keep Toolbox from installing the downloaded update
        if (state.nonIdleToolsCount > 0) {
          val tools = state.nonIdleTools.joinToString {
            val channel = it.toString()
            // If the channel has no entry in channelState, its state name is logged as null.
            val toolState = toolManager.channelState[it]
            "$channel:${toolState?.value?.javaClass?.simpleName}"
          }
          Logger.info("Tools preventing Toolbox from the update: $tools")
        }

        UpdateResult.HasBlockers
      }
    }
  }

  /**
   * Any earlier failure notification is cleared first. When the directory is not writable, a new
   * notification is shown, yet the update is still requested and Scheduled is returned.
   */
  private fun update(): UpdateResult {
    notificationManager.clearSelfUpdateFailNotification()

    if (state.value.directoryIsNotWritable) {
      val parent = osIntegrationManager.installationPath.parent

      // Falls back to the message without a path when the parent is null or when the parameterised
      // trl returns null.
      val localizableString = if (parent != null) {
        trl(
          "Cannot install the update. The Toolbox App is installed in a directory {{path}} that cannot be modified. " +
            "Please reinstall it to a user-writable location to enable updates.",
          "path" to parent.toString()
        ) ?: trl(
          "Cannot install the update. The Toolbox App is installed in a directory that cannot be modified. " +
            "Please reinstall it to a user-writable location to enable updates."
        )
      } else trl(
        "Cannot install the update. The Toolbox App is installed in a directory that cannot be modified. " +
          "Please reinstall it to a user-writable location to enable updates."
      )

      notificationManager.showSelfUpdateFailNotification(
        localizableString,
        URL("https://jb.gg/6sq3v9")
      )
    }

    toolManager.update(WellKnownChannelId.toolbox)
    return UpdateResult.Scheduled
  }

  /**
   * Rebuilds an ApplicationQuality from the option's fields. The selection shown in state changes
   * only after the settings flow emits the new value.
   */
  override fun changeUpdateTo(option: InstalledToolSettingsViewState.UpdateOption) {
    settingsManager.updateSettings {
      it.copy(
        update = it.update.copy(
          filter = it.update.filter.copy(
            quality = ApplicationQuality(
              description = option.description,
              name = option.text,
              order = option.order,
              avoidBetterQualities = option.avoidBetterQualities
            )
          )
        )
      )
    }
  }
}
