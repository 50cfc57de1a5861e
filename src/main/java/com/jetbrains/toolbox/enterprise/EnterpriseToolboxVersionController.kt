/*
 * Decides on each call whether the running Toolbox build is blocked, updated silently, warned, or
 * left alone. A build below the minimum gets the unsupported-version dialog. A restriction
 * notification leads either to an automatic update on the toolbox channel or to the
 * restricted-version dialog. With neither, any shown dialog is hidden. Settings, channel state and
 * the clock are read fresh on every call.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.enterprise.rest.ToolNotification
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialog
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.WellKnownChannelId
import kotlin.time.Clock
import org.jetbrains.annotations.VisibleForTesting

/**
 * Responsible for restricting older versions of Toolbox to function properly.
 */
@VisibleForTesting
class EnterpriseToolboxVersionController(
    private val toolManager: ToolManager,
    private val settingsManager: SettingsManager,
    private val clock: Clock,
    private val toolboxVersionUpdateDialogPresenter: ToolboxVersionUpdateDialogPresenter,
) {

    fun ensureVersionCompatibility(
        minimumSupportedVersion: BuildNumber,
        restrictionNotification: ToolNotification?,
    ) {
        val currentVersion = Build.buildNumber

        if (currentVersion < minimumSupportedVersion) {
            toolboxVersionUpdateDialogPresenter.presentDialog(ToolboxVersionUpdateDialog.UnsupportedVersion(minimumSupportedVersion = minimumSupportedVersion))
        } else if (restrictionNotification != null) {
            val canToolboxBeAutomaticallyUpdated = settingsManager.settings.value.update.installAutomatically

            val toolboxUpdateState =
                toolManager.channelState[WellKnownChannelId.toolbox]?.value

            // A missing channel state or missing change options both count as having no update
            // available.
            val hasToolboxAvailableVersionToUpdate = toolboxUpdateState?.changeOptions?.update != null

            // All three must hold for a silent update. Example: the deadline is an hour away,
            // auto-install is on and an update is offered, so the update starts. If the clock has
            // passed the deadline, or either other check is false, the dialog is shown instead.
            if (clock.now().toEpochMilliseconds() < restrictionNotification.deadline.toEpochMilliseconds() && canToolboxBeAutomaticallyUpdated && hasToolboxAvailableVersionToUpdate) {
                toolManager.update(WellKnownChannelId.toolbox)
            } else {
                toolboxVersionUpdateDialogPresenter.presentDialog(
                    ToolboxVersionUpdateDialog.RestrictedVersion(
                        deadline = restrictionNotification.deadline,
                        reason = restrictionNotification.description,
                    )
                )
            }
        } else {
            // This clears a dialog left by an earlier call once the build is supported and no
            // restriction applies.
            toolboxVersionUpdateDialogPresenter.hideDialog()
        }
    }
}
