/*
 * Builds the actions shown in the popup menu of an installed tool. Each public method passes an id
 * and a default label to buildAction and reads the installed tool through the required
 * installedTool data key. Settings and download work from that tool directly, while the other
 * actions set hidden, enabled and the label inside a dynamic block from the tool's related
 * entities. Their callbacks mostly log a usage counter through logMenuItem, then launch a
 * coroutine that either opens a screen through mainWindowManager or creates or updates entities
 * inside change. The instance keeps no state other than its two constructor dependencies.
 */
package com.jetbrains.toolbox.platform.tools.ui.actions

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.platform.tools.actions.ToolActionIds
import com.jetbrains.toolbox.platform.tools.actions.ToolDataKeys
import com.jetbrains.toolbox.platform.tools.entities.RemoteToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.isIdle
import com.jetbrains.toolbox.platform.tools.entities.mutating.SkippedToolUpdateEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.skippedToolUpdate
import com.jetbrains.toolbox.platform.tools.entities.mutating.toolDowngrade
import com.jetbrains.toolbox.platform.tools.entities.mutating.toolUpdate
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.ToolDownloadLocalRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.ToolUninstallRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolLaunchRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolShowLogsRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolShutdownRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolUpdateRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.toolLaunchRequest
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.window.MainWindowManager
import fleet.kernel.change
import kotlinx.coroutines.launch

/**
 * UI action library class
 *
 * Contains the actions used in the popup menu of an installed tool
 */
class ToolMenuActions internal constructor(
    internal val mainWindowManager: MainWindowManager,
    private val statisticsManager: StatisticsManager,
) {

    /**
     * Records one use of the installed-tools popup counter; only the selected item varies, because
     * action and generator are fixed, so every entry reports as a mouse-driven action.
     */
    private fun logMenuItem(selectedItem: FusEnums.UISelectedItem) {
        with(statisticsManager) {
            logger.logVararg(Fus.Counters.UI.installedToolsPopup) {
                action = FusEnums.UIAction.ACTION
                generator = FusEnums.UIGenerator.MOUSE
                // The explicit this is needed because the parameter has the same name as the
                // builder property it sets.
                this.selectedItem = selectedItem
            }
        }
    }

    /**
     * Settings action, opens the settings screen of the installed tool.
     */
    fun settings() = buildAction(
        ToolActionIds.settings,
        trl("Settings"),
    ) {
        // The action needs the installed tool from the menu context.
        val installedToolDataKey = required(ToolDataKeys.installedTool)

        // Unlike the later actions, nothing here is dynamic: the entry is always visible and
        // enabled, and the tool is read only when the callback runs.
        callback {
            logMenuItem(FusEnums.UISelectedItem.SETTINGS)
            val installedToolEntity = installedToolDataKey.value

            // The lookup may return null when no remote info exists for the tool, in which case
            // the provider and environment ids below are passed as null.
            val remotes = RemoteToolInfoEntity.findByInstalledTool(installedToolEntity)

            // The installation id is converted to a string, and the other values are copied from
            // the tool info, so the screen gets plain values rather than the entity.
            val settingsScreen = Screen.InstalledToolMeta.create(
                remotes?.providerId,
                remotes?.environmentId,
                installedToolEntity.toolInfo.toolInstallationId.toString(),
                installedToolEntity.toolInfo.toolId,
                installedToolEntity.toolInfo.buildNumber,
                installedToolEntity.toolInfo.name,
                installedToolEntity.toolInfo.version
            )

            // Opening the window runs in a launched coroutine, so the callback returns without
            // waiting for the screen to appear.
            coroutineScope.launch {
                mainWindowManager.showMainWindow(settingsScreen)
            }
        }
    }

    /**
     * "Download Locally" action
     */
    fun downloadLocally() = buildAction(
        ToolActionIds.downloadLocally,
        trl("Download locally"),
    ) {
        val installedToolDataKey = required(ToolDataKeys.installedTool)

        // Only a request entity is created here; the download itself is left to whatever processes
        // ToolDownloadLocalRequestEntity.
        callback {
            logMenuItem(FusEnums.UISelectedItem.DOWNLOAD_LOCAL)
            val installedToolEntity = installedToolDataKey.value
            coroutineScope.launch {
                change {
                    ToolDownloadLocalRequestEntity.request(installedToolEntity.toolInfo)
                }
            }
        }
    }

    /**
     * "Show Logs"/"Collect Logs" action
     *
     * Named "Collect logs" if the tool is backed by a remote entity.
     */
    fun showLogs() = buildAction(
        ToolActionIds.showLogs,
        trl("Show log files")
    ) {
        val installedToolDataKey = required(ToolDataKeys.installedTool)

        // The label is chosen here because the same action serves local and remote tools; for
        // example, a tool with a RemoteToolInfoEntity shows "Collect logs", otherwise "Show log
        // files".
        dynamic {
            val installedToolEntity = installedToolDataKey.value

            val remotes = RemoteToolInfoEntity.findByInstalledTool(installedToolEntity)

            setName(if (remotes != null) trl("Collect logs") else trl("Show log files"))

            // This callback logs no menu item, unlike the other entries that change a tool.
            callback {
                coroutineScope.launch {
                    change {
                        ToolShowLogsRequestEntity.request(installedToolEntity.toolInfo)
                    }
                }
            }
        }
    }

    /**
     * "Update..." action.
     *
     * This entry is displayed if there is an update for a tool, and enabled only if the tool can be updated.
     */
    fun update() = buildAction(
        ToolActionIds.update,
        trl("Update")
    ) {
        val installedToolDataKey = required(ToolDataKeys.installedTool)

        dynamic {
            val installedTool = installedToolDataKey.value
            // A null result from toolUpdate or a null updateInfo both mean no update is offered.
            val updateInfo = installedTool.toolInfo.toolUpdate()?.updateInfo

            // Hidden and enabled are independent here: the entry shows whenever an update exists
            // but can be greyed out when canBeUpdated is false.
            hidden = updateInfo == null
            // The empty-string fallback only matters when the entry is hidden; with versionName
            // "1.2" the label reads "Update to 1.2".
            setName(trl("Update to {{version}}", "version" to (updateInfo?.versionName ?: "")))
            enabled = installedTool.canBeUpdated

            // The callback captures installedTool from this evaluation, so it requests the update
            // for the same tool whose state decided visibility.
            callback {
                logMenuItem(FusEnums.UISelectedItem.UPDATE)
                coroutineScope.launch {
                    change {
                        ToolUpdateRequestEntity.requestUpdate(installedTool.toolInfo)
                    }
                }
            }
        }
    }

    /**
     * The "Skip this update" action records the available update as skipped.
     */
    fun skipUpdate() = buildAction(
        ToolActionIds.skipUpdate,
        trl("Skip this update")
    ) {
        val installedToolDataKey = required(ToolDataKeys.installedTool)

        dynamic {
            val installedTool = installedToolDataKey.value
            val toolUpdate = installedTool.toolInfo.toolUpdate()

            // The entry is shown only for an idle tool with a pending update; a busy tool or one
            // without an update hides it.
            hidden = !installedTool.toolInfo.isIdle || toolUpdate == null

            callback {
                logMenuItem(FusEnums.UISelectedItem.SKIP_UPDATE)
                // The null check is repeated because hiding the entry does not stop the callback
                // from being built with a captured null toolUpdate.
                if (toolUpdate != null) {
                    coroutineScope.launch {
                        change {
                            // The skipped record is read inside change so the decision between
                            // updating and creating uses the state current in that change.
                            val skipEntity = installedTool.toolInfo.skippedToolUpdate
                            if (skipEntity != null) {
                                // An existing record is overwritten with the newly skipped version
                                // and build rather than adding a second record for the same tool.
                                skipEntity.update(
                                    toolUpdate.updateInfo.versionName,
                                    toolUpdate.updateInfo.buildNumber
                                )
                            } else {
                                // First skip for this tool: a new record ties the version name and
                                // build number to the tool info.
                                SkippedToolUpdateEntity.new(
                                    installedTool.toolInfo,
                                    toolUpdate.updateInfo.versionName,
                                    toolUpdate.updateInfo.buildNumber
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This action allows installing a tool update that has previously been skipped with the action above.
     */
    fun installSkipped() = buildAction(
        ToolActionIds.installSkipped,
        trl("Install skipped version")
    ) {
        val installedToolDataKey = required(ToolDataKeys.installedTool)

        dynamic {
            val installedTool = installedToolDataKey.value
            // The skipped record written by skipUpdate drives both the visibility and the label of
            // this entry.
            val skippedUpdate = installedTool.toolInfo.skippedToolUpdate

            hidden = skippedUpdate == null

            // The label and callback are set only when a record exists, so a hidden entry keeps
            // the default label and gets no callback from this block.
            if (skippedUpdate != null) {
                setName(trl("Install skipped {{version}}", "version" to skippedUpdate.versionName))

                callback {
                    logMenuItem(FusEnums.UISelectedItem.INSTALL_SKIPPED)
                    coroutineScope.launch {
                        change {
                            // The skipped version name is captured from this evaluation, so the
                            // request targets the version shown in the label, for example "Install
                            // skipped 1.2".
                            ToolUpdateRequestEntity.requestInstallSkipped(
                                installedTool.toolInfo,
                                skippedUpdate.versionName
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The "Downgrade" action appears only if there is a last version to downgrade to.
     */
    fun downgrade() = buildAction(
        ToolActionIds.downgrade,
        trl("Downgrade")
    ) {
        val installedToolDataKey = required(ToolDataKeys.installedTool)

        dynamic {
            val installedTool = installedToolDataKey.value
            // toolDowngrade is read as a property, not called like toolUpdate, and null means
            // there is no earlier version to return to.
            val downgradeInfo = installedTool.toolInfo.toolDowngrade

            hidden = downgradeInfo == null

            // As with installSkipped, the smart cast on downgradeInfo lets the label and the
            // request use its versionName without further null checks.
            if (downgradeInfo != null) {
                setName(trl("Downgrade to {{version}}", "version" to downgradeInfo.versionName))

                callback {
                    logMenuItem(FusEnums.UISelectedItem.DOWNGRADE)
                    coroutineScope.launch {
                        change {
                            ToolUpdateRequestEntity.requestDowngrade(
                                installedTool.toolInfo,
                                downgradeInfo.versionName
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The graceful shutdown action exits the running state of the tool gracefully.
     *
     * This action is only shown while the tool's launch request is in the "running" state.
     */
    fun quit() = buildAction(
        ToolActionIds.quit,
        trl("Quit")
    ) {
        val installedToolDataKey = required(ToolDataKeys.installedTool)

        dynamic {
            val installedTool = installedToolDataKey.value
            // A tool that has never been launched has no launch request, so the result can be
            // null.
            val launchRequest = installedTool.toolInfo.toolLaunchRequest()

            // A null request gives a null status, which is not equal to RUNNING, so the entry is
            // hidden; only the RUNNING status shows it.
            hidden = launchRequest?.status != ToolLaunchRequestEntity.Status.RUNNING

            callback {
                logMenuItem(FusEnums.UISelectedItem.SHUTDOWN)
                coroutineScope.launch {
                    change {
                        // A plain shutdown request; forceQuit sends the same request with an extra
                        // true argument.
                        ToolShutdownRequestEntity.request(installedTool.toolInfo)
                    }
                }
            }
        }
    }

    /**
     * The force-stop action allows force stopping the executing tool.
     *
     * This action is only available if the tool is in the error state.
     */
    fun forceQuit() = buildAction(
        ToolActionIds.forceQuit,
        trl("Force Quit")
    ) {
        val installedToolDataKey = required(ToolDataKeys.installedTool)

        dynamic {
            val installedTool = installedToolDataKey.value
            val launchRequest = installedTool.toolInfo.toolLaunchRequest()

            // Same rule as quit but keyed on ERROR, so for a given launch request at most one of
            // quit and force quit is visible.
            hidden = launchRequest?.status != ToolLaunchRequestEntity.Status.ERROR

            callback {
                logMenuItem(FusEnums.UISelectedItem.FORCE_SHUTDOWN)
                coroutineScope.launch {
                    change {
                        // The second argument true is the only difference from the shutdown
                        // request that quit creates.
                        ToolShutdownRequestEntity.request(installedTool.toolInfo, true)
                    }
                }
            }
        }
    }

    /**
     * The uninstallation action.
     *
     * This action is hidden if uninstallation isn't allowed for the tool, and enabled only while the tool is idle.
     */
    fun uninstall() = buildAction(
        ToolActionIds.uninstall,
        trl("Uninstall…")
    ) {
        val installedToolDataKey = required(ToolDataKeys.installedTool)

        dynamic {
            val installedTool = installedToolDataKey.value
            // Visibility depends on whether uninstalling is allowed at all, while enablement below
            // depends on the tool's current activity, so a busy tool shows the entry greyed out.
            hidden = !installedTool.isUninstallationAllowed
            enabled = installedTool.toolInfo.isIdle

            callback {
                logMenuItem(FusEnums.UISelectedItem.UNINSTALL)
                coroutineScope.launch {
                    change {
                        // Only the uninstall request entity is created here; the ellipsis in the
                        // label suggests later steps, but none are taken in this callback.
                        ToolUninstallRequestEntity.request(installedTool.toolInfo)
                    }
                }
            }
        }
    }
}
