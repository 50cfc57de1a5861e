/*
 * Holds the immutable view state for one installed tool, together with the nested types that
 * describe its update offers, restart reasons, description content, child launchers and run-as
 * choices. UpdateItem.from turns an AvailableToolBuild, or the update inside a ToolDescription,
 * into an update entry, and attaches a failure tooltip when a FailedUpdate is given. A Dynamic
 * tooltip is rendered against a caller-supplied instant, so its retry countdown can be refreshed
 * without rebuilding the state. accessibleContent builds the screen-reader sentence from whether
 * an update and a vendor are present.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.trll
import com.jetbrains.toolbox.i18n.trn
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.interop.RunAsMode.RunAsAdministrator
import com.jetbrains.toolbox.interop.RunAsMode.RunAsUser
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.manager.tool.ToolStatus
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.FailedUpdate.Reason
import com.jetbrains.toolbox.tools.model.RevisionInfo
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import okio.Path
import kotlin.time.Duration

/**
 * This is a flat snapshot built from data classes, so two states with equal fields compare equal.
 * Any change produces a new copy rather than changing this one.
 */
data class InstalledToolViewState(
  val toolId: ToolId,
  val channelId: ChannelId,
  val name: String,
  val version: String,
  val build: BuildNumber,
  val vendor: String?,
  val icon: Image?,
  val canBeUpdated: Boolean,
  val canUpdateBeSkipped: Boolean,
  val updateItem: UpdateItem?,
  val skippedUpdateItem: UpdateItem?,
  val downgradeItem: UpdateItem?,
  val description: ToolDescriptionViewState,
  val isIdle: Boolean,
  val isInstalled: Boolean,
  val isEnabled: Boolean,
  val hasWhatsNew: Boolean,
  val hasSetupWizard: Boolean,
  val toolStatus: ToolStatus,
  val isRunning: Boolean,
  val isUnmanaged: Boolean,
  val runAsModes: RunAsModes,
  val runInSplitMode: Boolean?,
  val childTools: List<ChildTool>,
  val otherVersionsAreAvailable: Boolean,
  val isUninstallationAllowed: Boolean,
  val settingsAvailable: Boolean,
  val canRun: Boolean,
  val licenseInfo: LicenseInfo?,
  private val supportsUpdates: Boolean,
  val reasonForRestart: ReasonForRestart?,
  val needsEnterpriseConfiguration: Boolean,
  val isBeingConfiguredByEnterprise: Boolean
) {
  /**
   * This is sealed so that a when over it must cover every case. ToolIsRunning reasons carry a
   * tooltip, while OtherIssues reasons carry a button title instead.
   */
  sealed interface ReasonForRestart {
    sealed interface ToolIsRunning : ReasonForRestart {
      val tooltipMessage: LocalizableString
    }

    sealed interface OtherIssues : ReasonForRestart {
      val buttonTitle: LocalizableString
    }

    data object ContinueUpdate : OtherIssues {
      override val buttonTitle: LocalizableString = trl("Continue update…")
    }

    /**
     * The version is put into the tooltip text when the object is built, so a different version
     * needs a new instance.
     */
    data class UpdateReady(val version: String) : ToolIsRunning {
      override val tooltipMessage: LocalizableString =
        trl("Update is ready. Restart to switch to new version {{version}}", "version" to version)
    }

    data object ConfigurationUpdate : ToolIsRunning {
      override val tooltipMessage: LocalizableString = trl("Restart to apply new settings")
    }

    data object ForceConfigurationUpdate : ToolIsRunning {
      override val tooltipMessage: LocalizableString = trl("Force restart to apply new settings")
    }
  }

  data class UpdateItem(
    val displayName: String,
    val releaseDate: LocalDateTime?,
    val whatsNew: WhatsNew?,
    val distributionId: DistributionId,
    val status: ChangeOptions.Status,
    val failureReasonTooltip: FailureReasonTooltip?
  ) {
    /**
     * This is computed once from the immutable status. Ok and Postponed count as ready to apply;
     * DirectoryIsNotWritable does not.
     */
    val isReadyToApply = status == ChangeOptions.Status.Ok || status == ChangeOptions.Status.Postponed

    /**
     * The when has no else branch, so any new Status value must be handled here before the code
     * compiles. Applicable updates show their display name, untranslated.
     */
    val buttonTooltip
      get() = when (status) {
        ChangeOptions.Status.Ok, ChangeOptions.Status.Postponed -> notr(displayName)
        ChangeOptions.Status.DirectoryIsNotWritable -> trl("The installation path is not writable. Check the tool settings for details.")
      }

    /**
     * Static holds a fixed message. Dynamic rebuilds its message from the instant passed in on
     * each call.
     */
    sealed interface FailureReasonTooltip {
      data class Static(val message: LocalizableString) : FailureReasonTooltip
      data class Dynamic(val getMessage: (now: Instant) -> LocalizableString) : FailureReasonTooltip
    }

    companion object {
      /**
       * Only the postponement instant and the reason are used from FailedUpdate. Cancelled always
       * gives a Static tooltip. Failed gives a Static tooltip when no retry time is set, and a
       * Dynamic countdown otherwise.
       */
      private fun failureReasonTooltip(failedUpdate: FailedUpdate): FailureReasonTooltip {
        val (_, shouldPostponeUntil, reason) = failedUpdate

        return when (reason) {
          is Reason.Cancelled -> FailureReasonTooltip.Static((trl("The autoupdate has been canceled.")))
          is Reason.Failed -> when (shouldPostponeUntil) {
            // With no postponement time, only the explanation is shown and no countdown.
            null -> FailureReasonTooltip.Static(
              (trll(
                "Autoupdate failed. {{A short sentence explaining the reason}}.",
                "A short sentence explaining the reason" to reason.explanation
              ))
            )

            else -> FailureReasonTooltip.Dynamic { now ->
              val count = minutesRemaining(shouldPostponeUntil, now)

              // Example: the retry is due at 10:05:30 and now is 10:02:00, so 3 m 30 s remain;
              // inWholeMinutes gives 3, and the plural form reads "Retrying in 3 minutes". Once
              // the deadline has passed, the count stays at 0.
              trll(
                "Autoupdate failed. {{shortReasonText}}. {{countDownText}}…",
                "shortReasonText" to reason.explanation,
                "countDownText" to trn(
                  "Retrying in {{count}} minute",
                  "Retrying in {{count}} minutes",
                  count.toInt(),
                  "count" to count.toString()
                )
              )
            }
          }
        }
      }

      // Never negative: once the postponement has passed, zero minutes remain.
      private fun minutesRemaining(shouldPostponeUntil: Instant, now: Instant): Long =
        maxOf(shouldPostponeUntil - now, Duration.ZERO).inWholeMinutes

      /**
       * The DistributionId is formed from the build's tool id, version name and build number. A
       * null failedUpdate leaves failureReasonTooltip null.
       */
      fun from(toolBuild: AvailableToolBuild, status: ChangeOptions.Status, failedUpdate: FailedUpdate?) =
        UpdateItem(
          displayName = toolBuild.displayName,
          releaseDate = toolBuild.released,
          whatsNew = toolBuild.whatsNew,
          distributionId = DistributionId(toolBuild.toolId, toolBuild.versionName, toolBuild.buildNumber),
          status = status,
          failureReasonTooltip = failedUpdate?.let(::failureReasonTooltip)
        )

      /**
       * This returns null when the description offers no update. Otherwise it uses the
       * description's own change status and never attaches a failure tooltip.
       */
      fun from(toolDescription: ToolDescription) =
        toolDescription.changeOptions.update?.let { from(it, toolDescription.changeOptions.status, null) }
    }
  }

  /**
   * childToolId is private, but as a primary-constructor property it still takes part in equals,
   * hashCode and copy.
   */
  data class ChildTool(
    private val childToolId: Any,
    val title: String,
    val icon: Image?,
    val isEnabled: Boolean,
    val executable: Path,
    val arguments: List<String>,
    val runAsMode: RunAsMode
  )

  /**
   * Only Missing reports isMissing as true.
   */
  enum class LocalCounterpartStatus(val isMissing: Boolean) {
    NotNeeded(false),
    Missing(true),
    Installed(false)
  }

  data class Notice(val level: Level, val message: String, val tooltip: String) {
    enum class Level {
      Warning, Error
    }
  }

  data class ToolActiveStatusRowViewState(
    val status: StateFlow<String>,
    val canForceStopTool: Boolean,
    val progressViewModel: ActionProgressViewModel?
  )

  data class ToolDescriptionViewState(
    val mode: ContentMode,
    val tooltipText: String,
    val version: String,
    val notice: Notice?,
    val whatsNew: WhatsNewInToolViewState?,
    val localCounterpartStatus: LocalCounterpartStatus,
    val revisionInfo: RevisionInfo?
  ) {
    /**
     * These variants select what the description row shows. Both active-status modes wrap the same
     * row state, which holds a live StateFlow status.
     */
    sealed class ContentMode {
      data object NoContent : ContentMode()

      data class PendingStatus(val status: String, val canForceStopTool: Boolean) : ContentMode()

      data class PendingUpdateTooltip(val status: String, val accessibleStatus: String) : ContentMode()

      data class ActiveStatus(val toolActiveStatusRowViewState: ToolActiveStatusRowViewState) : ContentMode()

      data class DelayedActiveStatus(val toolActiveStatusRowViewState: ToolActiveStatusRowViewState) : ContentMode()
    }
  }

  data class WhatsNewInToolViewState(
    val toolId: ToolId,
    val toolName: String,
    val channelId: ChannelId,
    val version: String,
    val build: BuildNumber,
    val update: UpdateItem?
  )

  /**
   * default is the mode used on a plain launch. fromMenu is the alternative offered in a menu, and
   * it is null for UserOnly, which offers no alternative.
   */
  enum class RunAsModes(
    val default: RunAsMode,
    val fromMenu: RunAsMode?
  ) {
    UserOnly(RunAsUser, null), UserByDefault(RunAsUser, RunAsAdministrator), AdminByDefault(
      RunAsAdministrator,
      RunAsUser
    )
  }

  /**
   * The branches are checked in order, so the case with both an update and a vendor must come
   * first or a narrower branch would match it. With neither an update nor a vendor, only the name
   * and the accessible version are joined, untranslated.
   */
  val accessibleContent get() = when {
    updateItem != null && vendor != null -> trl(
      "{{toolName}} {{version}} by {{vendorName}}: update is available",
      "toolName" to name,
      "vendorName" to vendor,
      "version" to accessibleVersion(version)
    )

    updateItem != null -> trl(
      "{{toolName}} {{version}}: update is available",
      "toolName" to name,
      "version" to accessibleVersion(version)
    )

    vendor != null -> trl(
      "{{toolName}} {{version}} by {{vendorName}}",
      "toolName" to name,
      "vendorName" to vendor,
      "version" to accessibleVersion(version)
    )

    else -> notr("$name ${accessibleVersion(version)}")
  }
}
