/*
 * Builds the installed-tools list for the UI from one snapshot of combined flow values and emits
 * it as a single DisplayedInstalledTools.Tools. The combine extension reads eight values by
 * position from the array and maps each tool description to an InstalledToolViewState, dropping
 * some tools along the way. While mapping, it reads remoteness, the clock, settings and i18n from
 * the view model. The array order must match the order of the flows that feed it, because every
 * value is picked out by index.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.image.internal.getImage
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.CompactToolSettings
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.manager.tool.ToolStatus
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.licensing.validAt
import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.Notice
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ReasonForRestart
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolDescriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.UpdateItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Holds the view model only to read isRemote, clock, settingsManager and i18n while mapping tools.
 */
internal class InstalledToolsCombiner(private val viewModel: ToolsListViewModelImpl) {

  @Suppress("LongParameterList")
  suspend fun FlowCollector<DisplayedInstalledTools.Tools>.combine(
    flows: Array<Any?>,
  ) {
    // Values are cast by index. The I18n and Boolean casts throw ClassCastException on a mismatch,
    // while the generic List and Map casts are unchecked and fail only when their elements are
    // used.
    val i18n = flows[0] as I18n
    val toolsListWithDescriptors: List<Pair<ChannelId, ToolDescription>> = flows[1] as List<Pair<ChannelId, ToolDescription>>
    val toolSettings: Map<ChannelId, CompactToolSettings> = flows[2] as Map<ChannelId, CompactToolSettings>
    val toolStatus: Map<ChannelId, ToolStatus> = flows[3] as Map<ChannelId, ToolStatus>
    val isUninstallationAllowedIn: Boolean? = flows[4] as Boolean?
    val showInstalledBuild: Boolean = flows[5] as Boolean
    val isLaunchProhibited: Map<ChannelId, Set<LaunchRestrictionManager.LaunchProhibitionReason>> = flows[6]
        as Map<ChannelId, Set<LaunchRestrictionManager.LaunchProhibitionReason>>
    val isTbe: Boolean = flows[7] as Boolean

    // A null policy counts as allowed, so only an explicit false turns off uninstall for every
    // tool.
    val isUninstallationAllowed = isUninstallationAllowedIn == true || isUninstallationAllowedIn == null
    val vmCollection = toolsListWithDescriptors.mapNotNull { (channelId, tool) ->

      if (tool.state is ToolDescription.State.Terminal) return@mapNotNull null

      // Tools in a Terminal state are skipped above, and tools with no settings entry are skipped
      // here, so neither appears in the emitted list.
      val settings = toolSettings[channelId] ?: return@mapNotNull null

      val isTbeChannel = channelId == WellKnownChannelId.toolbox

      // A missing status falls back to UNKNOWN, which makes toolIsRunning false further down.
      val currentToolStatus: ToolStatus = toolStatus[channelId] ?: ToolStatus.UNKNOWN

      val changeOptions: ToolDescription.ChangeOptionsDescription = tool.changeOptions
      val changeOptionsStatus: ChangeOptions.Status = changeOptions.status

      // Any non-null branch name marks a custom branch. Such a tool gets no update, downgrade,
      // what's-new or other-versions entries, but its skipped update is still shown.
      val isCustomBranch = tool.revisionInfo?.branchName != null

      // Only the update item receives failedUpdate; the skipped-update and downgrade items pass
      // null for it.
      val updateViewState = if (tool.supportsUpdateAndUninstall && !isCustomBranch) {
        changeOptions.update?.let {
          UpdateItem.from(it, changeOptionsStatus, changeOptions.failedUpdate)
        }
      } else {
        null
      }

      val skippedUpdateViewState = if (tool.supportsUpdateAndUninstall) {
        changeOptions.skippedUpdate?.let {
          UpdateItem.from(it, changeOptionsStatus, null)
        }
      } else {
        null
      }

      val downgradeViewState = if (tool.supportsUpdateAndUninstall && !isCustomBranch) {
        changeOptions.downgrade?.let {
          UpdateItem.from(it, changeOptionsStatus, null)
        }
      } else {
        null
      }

      val isIdle = tool.state is ToolDescription.State.Idle

      // Updating requires an Idle state and ready-to-apply options, while skipping is also allowed
      // while an update is pending.
      val canBeUpdated = isIdle && changeOptions.isReadyToApply
      val canUpdateBeSkipped = isIdle || tool.state is ToolDescription.State.UpdatePending

      // Only a local session on Windows offers a choice, with the default taken from the tool's
      // runAsMode; remote sessions and other systems get UserOnly.
      val runAsModes = if (!viewModel.isRemote && Os.isWindows()) {
        if (tool.runAsMode == RunAsMode.RunAsAdministrator) {
          InstalledToolViewState.RunAsModes.AdminByDefault
        } else {
          InstalledToolViewState.RunAsModes.UserByDefault
        }
      } else {
        InstalledToolViewState.RunAsModes.UserOnly
      }

      // With no enterprise notification, the tool stays visible with no notice. Otherwise it stays
      // visible with a warning until the notification expires, then it is hidden with an error.
      // Both messages show the deadline in the system's default time zone.
      val (enterpriseNotificationVisible, notice) = with(tool.enterprise?.notification) {
        if (this == null) {
          true to null
        } else {
          val visibleToolItem = !isExpired
          val notice = if (visibleToolItem) {
            Notice(
              Notice.Level.Warning,
              i18n.tr(
                "This IDE version is not allowed in your organization. Update it by {{date}}.",
                "date" to i18n.trd(
                  deadline.toLocalDateTime(TimeZone.currentSystemDefault())
                )
              ),
              description
            )
          } else {
            Notice(
              Notice.Level.Error,
              i18n.tr(
                "This IDE version is not allowed in your organization since {{date}}",
                "date" to i18n.trd(
                  deadline.toLocalDateTime(TimeZone.currentSystemDefault())
                )
              ),
              description
            )
          }
          visibleToolItem to notice
        }
      }
      val toolViewState = tool.toContentMode(viewModel.i18n)
      //display what's new button only if installed version of the tool is not the same as in what's new
      val whatsNewUpdate = if (updateViewState?.whatsNew != null
        && (tool.versionName != updateViewState.distributionId.versionName
            || tool.buildNumber != updateViewState.distributionId.buildNumber)
      ) updateViewState else null

      // The release supplies the formatted build and version strings used in the description
      // below.
      val release = tool.release()

      // Non-null only when the update has what's-new content and its version name or build number
      // differs from the installed ones.
      val whatsNewInToolViewState = whatsNewUpdate?.let {
        // Carries the installed version and build next to the update, so the what's-new view can
        // show both.
        InstalledToolViewState.WhatsNewInToolViewState(
          tool.toolId,
          tool.toolNameWithoutVersion(settings),
          channelId,
          tool.versionName,
          tool.buildNumber,
          it
        )
      }

      // The build text gets a non-blank commit hash appended, for example build text plus "
      // (abc123)". The version text adds ". " and any extra version info, but only when the tool
      // supports update and uninstall; otherwise it is the bare versionName, and the what's-new
      // state is also dropped.
      val description = ToolDescriptionViewState(
        toolViewState,
        release.getFormattedBuild(i18n.tooltipTextFunction()) + (tool.revisionInfo?.commitHash?.takeIf { it.isNotBlank() }?.let { " ($it)" }
          ?: ""),
        "${release.getFormattedVersion(showInstalledBuild)}${(tool.getAdditionalVersionInfo(viewModel.i18n.value)?.let {
          ". $it"
        } ?: "")}".takeIf { tool.supportsUpdateAndUninstall } ?: tool.versionName,

        notice,
        if (tool.supportsUpdateAndUninstall) whatsNewInToolViewState else null,
        tool.counterpartStatus.toLocalCounterpartStatus(),
        tool.revisionInfo
      )
      val toolIsRunning = currentToolStatus == ToolStatus.RUNNING
      val reasonForRestart: ReasonForRestart? = when (tool.state) {
        is ToolDescription.State.ConfigurationPending -> {
          // For a pending configuration, a running tool asks for a restart, and a stopped tool
          // asks for a forced restart only after a failed attempt to stop it.
          if (toolIsRunning) {
            ReasonForRestart.ConfigurationUpdate
          } else {
            with(tool.state.restartState) {
              if (this is ChannelState.SupportRestart.State.FailedToStopTool) {
                ReasonForRestart.ForceConfigurationUpdate
              } else {
                null
              }
            }
          }
        }

        is ToolDescription.State.UpdatePending -> {
          val state = tool.state
          // While the tool is stopping, no restart reason is shown.
          when (state.restartState) {
            is ChannelState.SupportRestart.State.ToolIsStopping -> null
            ChannelState.SupportRestart.State.Idle -> {
              // When the tool is not running, the reason depends on state.reason.
              // UninstallResult.Running with any process from the tool directory gives
              // UpdateReady, other Running results give ContinueUpdate, and any other reason gives
              // null.
              if (toolIsRunning) ReasonForRestart.UpdateReady(state.updateVersionName)
              else (state.reason as? UninstallResult.Running)?.let { running ->
                if (running.processes.any { it.fromToolDirectory }) {
                  ReasonForRestart.UpdateReady(state.updateVersionName)
                } else {
                  ReasonForRestart.ContinueUpdate
                }
              }
            }

            is ChannelState.SupportRestart.State.FailedToStopTool -> {
              // A failed stop lets the user continue the update.
              ReasonForRestart.ContinueUpdate
            }
          }
        }

        else -> null
      }

      val toolId: ToolId = tool.toolId
      val nameWithoutVersion = tool.toolNameWithoutVersion(settings)
      val versionName: String = tool.versionName
      val build: BuildNumber = tool.buildNumber
      val vendor: String? = tool.vendor
      val icon: Image? = tool.icon?.getImage()
      val isInstalled: Boolean = tool.state.isInstalled
      val isUnmanaged = tool.isUnmanaged
      val hasWhatsNew = tool.whatsNewAvailable && !isCustomBranch
      val hasReSharper = tool.reSharper != null
      // Split mode is not reported for remote sessions.
      val runInSplitMode: Boolean? = if (viewModel.isRemote) null else settings.splitModeState
      // Each child tool inherits the parent's enterprise visibility and default run-as mode. A
      // null child list becomes empty.
      val childTools = tool.childTools?.map {
        InstalledToolViewState.ChildTool(
          it.executable,
          it.title,
          it.icon?.getImage(),
          enterpriseNotificationVisible,
          it.executable,
          it.arguments,
          runAsModes.default
        )
      } ?: emptyList()
      // The toolbox channel never offers other versions, uninstall, launch or update without
      // restart, whatever its state.
      val showOtherVersions = tool.otherVersionsAreAvailable && !isTbeChannel && !isCustomBranch
      val canUninstall = isUninstallationAllowed && !isTbeChannel && tool.supportsUpdateAndUninstall
      val canUpdateWithoutRestart = !isTbeChannel
      val canBeLaunched = !isTbeChannel && tool.state.isLaunchable
      // License info is kept only if it is valid at the view model clock's current time.
      val licenseInfo = tool.licenseInfo?.takeIf { it.validAt(viewModel.clock.now()) }
      // Only CONFIGURING_BY_ENTERPRISE counts here. A channel with no entry, or with other reasons
      // only, is not blocked.
      val hasEnterpriseLaunchBlock = isLaunchProhibited[channelId]?.contains(
        LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE
      ) ?: false
      val supportsUpdateAndUninstall = tool.supportsUpdateAndUninstall
      // Branches are checked in order, so the notice appears only if isTbe is true, enterprise
      // configuration is not yet applied, and the session is not remote with the jbides RD
      // integration turned off.
      val showEnterpriseConfigNotice = when {
        viewModel.isRemote
                && !viewModel.settingsManager.settings.value.internal.enableJbidesRdIntegration -> false

        !isTbe -> false
        tool.isEnterpriseConfigurationApplied -> false
        else -> true
      }
      // Arguments are positional and must match the constructor order. reasonForRestart is named
      // but sits in its own position, so the positional arguments after it remain valid.
      InstalledToolViewState(
        toolId,
        channelId,
        nameWithoutVersion,
        versionName,
        build,
        vendor,
        icon,
        canBeUpdated,
        canUpdateBeSkipped,
        updateViewState,
        skippedUpdateViewState,
        downgradeViewState,
        description,
        isIdle,
        isInstalled,
        enterpriseNotificationVisible,
        hasWhatsNew,
        hasReSharper,
        currentToolStatus,
        toolIsRunning,
        isUnmanaged,
        runAsModes,
        runInSplitMode,
        childTools,
        showOtherVersions,
        canUninstall,
        canUpdateWithoutRestart,
        canBeLaunched,
        licenseInfo,
        supportsUpdateAndUninstall,
        reasonForRestart = reasonForRestart,
        showEnterpriseConfigNotice,
        hasEnterpriseLaunchBlock
      )
    }

    // One Tools value holding the whole list, possibly empty, is emitted per combine call.
    emit(DisplayedInstalledTools.Tools(vmCollection))
  }
}
