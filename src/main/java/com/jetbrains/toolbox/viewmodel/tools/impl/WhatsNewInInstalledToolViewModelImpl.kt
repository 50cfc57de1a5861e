/*
 * Builds the UI state for the "What's New" view of one installed tool channel and turns the view's
 * update, cancel and skip actions into tool state manager calls. The factory starts three lookups
 * concurrently, then combines their state flows with the i18n flow into a single nullable UI
 * state. The actions all launch in the shared scope, and skipping reads the build number from the
 * current UI state's footer. So skipping depends on the combined state having been produced.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Implementation of the [WhatsNewInInstalledToolViewModel] interface. This class handles
 * displaying "What's New" information for installed tools, including update functionality.
 *
 * @property channelId Identifier for the tool's channel
 * @property state Flow of UI state for this view
 * @property toolStateManager Manager for tool state operations
 * @property toolInstallationDialog Dialog for handling tool installations
 * @property scope Coroutine scope for async operations
 */
internal class WhatsNewInInstalledToolViewModelImpl private constructor(
    private val channelId: ChannelId,
    override val state: StateFlow<WhatsNewInInstalledToolUiState?>,
    private val toolStateManager: ToolStateManager,
    private val toolInstallationDialog: ToolInstallationDialog,
    private val scope: CoroutineScope,
) : WhatsNewInInstalledToolViewModel {

    /**
     * Awaits the tool, settings and what's-new lookups before returning, so the view model always
     * starts with a ready UI state flow.
     */
    companion object {
        /**
         * Creates and initializes a WhatsNewInInstalledToolViewModel instance.
         *
         * @param channelId Identifier for the tool's channel
         * @param displayForUpdate Flag indicating if the view is for update purposes
         * @param toolStateManager Manager for tool state operations
         * @param toolSettingsManager Manager for tool settings
         * @param toolInstallationDialog Dialog for handling installations
         * @param i18nState Flow of internationalization state
         * @param scope Coroutine scope for async operations
         */
        suspend fun create(
            channelId: ChannelId,
            displayForUpdate: Boolean,
            toolStateManager: ToolStateManager,
            toolSettingsManager: ToolSettingsManager,
            toolInstallationDialog: ToolInstallationDialog,
            i18nState: StateFlow<I18n>,
            scope: CoroutineScope,
        ): WhatsNewInInstalledToolViewModel {
            // In update mode the what's-new text comes from the update item instead, so a constant
            // null flow is used and the channel's own what's-new is not fetched.
            val whatsNew = scope.async {
                if (displayForUpdate) {
                    SingleStateFlow<WhatsNew?>(null)
                } else {
                    toolStateManager.getWhatsNew(channelId)
                }
            }
            // These async calls are started before any await, so the three lookups run
            // concurrently in the given scope.
            val installedTool = scope.async { toolStateManager.getInstalledTool(channelId) }
            val settings = scope.async { toolSettingsManager.getSettings(channelId) }

            // The mapping runs again when any of the four inputs changes, so the UI state follows
            // tool progress and language changes.
            val uiState = combineStates(
                whatsNew.await(),
                installedTool.await(),
                settings.await(),
                i18nState,
            ) { whatsNewList, toolState, toolSettings, i18n ->
                if (toolState == null) {
                    // A missing installed tool makes the whole UI state null instead of throwing.
                    Logger.warn("Couldn't find installed tool($channelId)")
                    return@combineStates null
                }
                // Missing settings also yield a null state, because tool names below need the
                // settings.
                if (toolSettings == null) {
                    Logger.warn("No settings available for channel $channelId")
                    return@combineStates null
                }
                // The update item is derived from the tool state and may be null; when it is null,
                // the footer is null as well.
                val updateItem =
                    InstalledToolViewState.UpdateItem.from(toolState)
                // Progress is shown only for busy states other than uninstalling or applying a
                // configurator. For example, an updating tool shows progress, but an idle one does
                // not.
                val displayProgress = toolState.state.let { !it.isIdle() && !it.isUninstalling() && !it.isApplyingConfigurator() }
                // The footer needs an update item and either an update ready to apply or a busy,
                // non-uninstalling state. An available update on an idle tool that is not ready to
                // apply keeps the footer hidden.
                val displayFooter =
                        updateItem != null && (updateItem.isReadyToApply || (!toolState.state.isIdle() && !toolState.state.isUninstalling()))
                // In update mode the title prefers the update's display name and falls back to the
                // name without version; otherwise the installed version is included.
                WhatsNewInInstalledToolUiState(
                    toolName = if (displayForUpdate) {
                        updateItem?.displayName ?: toolState.toolNameWithoutVersion(
                            toolSettings
                        )
                    } else toolState.toolNameWithVersion(toolSettings),
                    dataVersion = toolState.toolId,
                    build = toolState.buildNumber,
                    whatsNew = if (displayForUpdate) updateItem?.whatsNew else whatsNewList,
                    footer = updateItem?.let { item ->
                        ToolUpdateFooterViewState(
                            whatsNewInTool = InstalledToolViewState.WhatsNewInToolViewState(
                                toolId = toolState.toolId,
                                toolName = toolState.toolNameWithoutVersion(
                                    toolSettings
                                ),
                                channelId = channelId,
                                version = toolState.versionName,
                                build = toolState.buildNumber,
                                update = item,
                            ),
                            installProgress = InstallProgressViewState(
                                title = toolState.state.displayNameStateFlow(i18n),
                                actionProgress = toolState.state.let {
                                    (it as? ToolDescription.State.Updating)?.progressState?.let { progressState ->
                                        ActionProgressViewModelImpl(
                                            progressState,
                                            i18nState,
                                        )
                                    }
                                },
                            ),
                            displayProgress = displayProgress,
                            displaySkipButton = !displayForUpdate && item.whatsNew != null,
                        )
                    },
                    displayFooter = displayFooter,
                )
            }

            // The combined flow becomes the exposed state; the managers and scope are kept for the
            // action methods.
            return WhatsNewInInstalledToolViewModelImpl(
                channelId,
                uiState,
                toolStateManager,
                toolInstallationDialog,
                scope
            )
        }
    }

    /**
     * Initiates the update process for the tool.
     * This method launches a coroutine that asks for confirmation through the
     * installation dialog and starts the update if it was accepted.
     */
    override fun update() {
        // The dialog gets the result of the update check and returns whether to proceed; the
        // update starts only on a true answer.
        scope.launch {
            toolInstallationDialog.showDialog(toolStateManager.canUpdate(channelId)).let {
                if (it) toolStateManager.update(channelId)
            }
        }
    }

    /**
     * Cancels whichever install or update is running for this channel, without confirmation.
     */
    override fun cancelUpdate() {
        scope.launch {
            toolStateManager.cancelInstallOrUpdate(channelId)
        }
    }

    /**
     * Reads the update build from the current UI state at the time the coroutine runs.
     */
    override fun skipUpdate() {
        scope.launch {
            // Each step is null-checked, so nothing is skipped when any link in the chain is null.
            // Those cases are a null state, no footer, no update item or no distribution build
            // number.
            state.value?.let { state ->
                state.footer?.let { footer ->
                    footer.whatsNewInTool?.update?.let { update ->
                        update.distributionId?.buildNumber?.let { updateBuild ->
                            toolStateManager.skipUpdate(
                                channelId,
                                updateBuild
                            )
                        }
                    }
                }
            }
        }
    }
}
