package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.licensing.ProductIdBySalesCode
import com.jetbrains.toolbox.tools.toLocalizableString
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolActiveStatusRowViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolDescriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.PyCharmRenaming
import kotlinx.coroutines.flow.StateFlow

private val AppSalesCode = ProductIdBySalesCode("ALL")

private val DulSalesCode = ProductIdBySalesCode("DUL")

// The pending update is shown as a second release only when it has release notes and differs from the installed build.
fun ToolDescription.release(): Release {
    val updateAdditionalInfoViewState = changeOptions
        .update
        ?.let { udpate ->
            InstalledToolViewState.UpdateItem.from(udpate, changeOptions.status, changeOptions.failedUpdate)
        }
    val newUpdate = updateAdditionalInfoViewState
        ?.takeIf {
            // The version name and the build number must both differ. An update from 1.0 (build
            // 100) to 1.0 (build 101) keeps the same name, so no second release appears.
            it.whatsNew != null && versionName != it.distributionId.versionName &&
                    buildNumber != it.distributionId.buildNumber
        }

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

internal fun ToolDescription.getAdditionalVersionInfo(i18n: I18n): String? = PyCharmRenaming.getAdditionalVersionInfo(this, i18n)

/**
 * Idle, Refreshing and Terminal all show no status row.
 */
fun ToolDescription.toContentMode(i18n: StateFlow<I18n>): ToolDescriptionViewState.ContentMode = when (val state = state) {
    is ToolDescription.State.Idle, is ToolDescription.State.Refreshing, is ToolDescription.State.Terminal -> ToolDescriptionViewState.ContentMode.NoContent
    is ToolDescription.State.ConfigurationPending -> {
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
        // While the tool is stopping, the reason is replaced by "Closing…", so the user sees
        // progress instead of the blocking cause.
        val reason = when (state.restartState) {
            ChannelState.SupportRestart.State.Idle, is ChannelState.SupportRestart.State.FailedToStopTool -> {
                localize(state.reason.toLocalizableString(toolName), i18n.value)
            }
            is ChannelState.SupportRestart.State.ToolIsStopping -> {
                i18n.value.tr("Closing…")
            }
        }
        // Idle and FailedToStopTool wrap the reason in the "paused" sentence. ToolIsStopping shows
        // the bare "Closing…" text.
        val status = when (state.restartState) {
            ChannelState.SupportRestart.State.Idle, is ChannelState.SupportRestart.State.FailedToStopTool -> {
                i18n.value.tr("Update is paused: {{reason}}", "reason" to reason)
            }
            is ChannelState.SupportRestart.State.ToolIsStopping -> {
                reason
            }
        }
        // The accessible text always names the target version and the "paused" wording, even while
        // closing. For example: "Update to … is paused: Closing…".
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
        // With no progress state, the row is built without a progress view model.
        val progressState = state.progressState?.let { ActionProgressViewModelImpl(it, i18n) }
        val toolActiveStatusRowViewState = ToolActiveStatusRowViewState(
            status = SingleStateFlow(localize(state.title, i18n.value)),
            canForceStopTool = state.isCancelable,
            progressViewModel = progressState
        )

        // Applying a configurator uses DelayedActiveStatus instead of ActiveStatus; the row
        // content is the same.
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
        // Uninstalling never shows progress, only the title and the force-stop flag.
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
 * This is an exhaustive when with no else branch, so adding a constant to the source enum fails
 * compilation until it is mapped here.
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
