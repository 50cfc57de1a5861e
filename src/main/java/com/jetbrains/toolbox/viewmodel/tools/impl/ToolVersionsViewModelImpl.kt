/*
 * Builds and drives the version list shown for one tool. The companion factory loads the installed
 * entries and the available versions in parallel. It then combines them with the current I18n into
 * one state flow of rows, newest release first. The instance runs install and cancel requests as
 * coroutines on the supplied scope. Install gets the build, then shows the installation dialog,
 * then asks for the license agreement, and installs only if both are accepted; environment errors
 * are shown as a snackbar.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.lastOrAwait
import com.jetbrains.toolbox.common.withHandler
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.AvailableVersions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import kotlinx.coroutines.async
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances come only from create, which builds the state flow
 * before the view model exists.
 */
class ToolVersionsViewModelImpl private constructor(
    override val state: StateFlow<ToolVersionsUiState>,
    override val isRemote: Boolean,
    private val toolStateManager: ToolStateManager,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    private val snackbarManager: SnackbarManager,
    private val toolInstallationDialog: ToolInstallationDialog,
    private val i18n: StateFlow<I18n>,
    private val scope: CoroutineScope,
) : ToolVersionsViewModel {

    override fun install(
        distributionId: DistributionId,
        toolName: String,
        isUnmanaged: Boolean,
    ) {
        // The call returns at once and the install steps run later on the scope, so callers get no
        // result or error back from install.
        scope.launch {
            // If the build resolves to null, the coroutine ends silently, with no dialog, no
            // license prompt and no snackbar.
            val availableToolBuild =
                toolStateManager.getAvailableToolBuild(
                    distributionId.toolId,
                    distributionId.versionName,
                    distributionId.buildNumber,
                ).lastOrAwait() ?: return@launch
            // Environment errors are reported to the user as a snackbar notification
            withHandler(::notifyError) {
                // The check result goes to the dialog, so the dialog can show whether this build
                // can be installed before the user confirms.
                val canInstall =
                    toolStateManager.canInstall(
                        distributionId.toolId,
                        distributionId.versionName,
                        distributionId.buildNumber,
                    )
                val installConfirmed = toolInstallationDialog.showDialog(canInstall)
                // Declining the dialog leaves the handler block before the license prompt, so
                // nothing is installed and no error is reported.
                if (!installConfirmed) return@withHandler

                val agreementAccepted =
                    uiLicenseAgreementManager.acceptLicenseAgreement(
                        availableToolBuild.toolName,
                        availableToolBuild.licenseAgreement,
                    )
                // Installation needs two confirmations in order: first the dialog, then the
                // license agreement for the build's own tool name and agreement.
                if (agreementAccepted) {
                    toolStateManager.install(
                        distributionId.toolId,
                        distributionId.versionName,
                        distributionId.buildNumber,
                        isUnmanaged,
                    )
                }
            }
        }
    }

    /**
     * The channel id comes from a row's channelId, which is set only when an installed entry
     * matches that row's build.
     */
    override fun cancel(channelId: ChannelId) {
        scope.launch {
            toolStateManager.cancelInstallOrUpdate(channelId)
        }
    }

    /**
     * This launches its own coroutine, so it can be passed as a plain handler. The message is
     * localized with whatever I18n value is current when the error arrives.
     */
    private fun notifyError(error: EnvironmentError) {
        scope.launch {
            snackbarManager.inAppNotification(error.localized.localize(i18n.value)).also { notification ->
                snackbarManager.showSnackbar(notification)
            }
        }
    }

    companion object {

        suspend fun create(
            toolId: ToolId,
            toolName: String,
            isRemote: Boolean,
            toolStateManager: ToolStateManager,
            uiLicenseAgreementManager: UILicenseAgreementManager,
            snackbarManager: SnackbarManager,
            toolInstallationDialog: ToolInstallationDialog,
            i18nState: StateFlow<I18n>,
            scope: CoroutineScope,
        ): ToolVersionsViewModelImpl {
            // Both requests start at once on the scope before either is awaited. A failure in
            // either one is rethrown from its await and aborts create.
            val installedTools = scope.async { toolStateManager.getOrderedTools(toolId) }
            val availableTools = scope.async { toolStateManager.getAvailableVersions(toolId) }

            val toolsWithStatuesFlow = installedTools.await()
            val availableToolsFlow = availableTools.await()

            // The state is recomputed whenever the installed list, the available versions or the
            // language changes.
            val state =
                combineStates(toolsWithStatuesFlow, availableToolsFlow, i18nState) { toolsWithStatus, availableTool, i18n ->
                    createUiState(
                        toolName,
                        toolId,
                        i18nState,
                        toolsWithStatus,
                        availableTool,
                        i18n,
                    )
                }

            return ToolVersionsViewModelImpl(
                state = state,
                isRemote = isRemote,
                toolStateManager = toolStateManager,
                uiLicenseAgreementManager = uiLicenseAgreementManager,
                snackbarManager = snackbarManager,
                toolInstallationDialog = toolInstallationDialog,
                i18n = i18nState,
                scope = scope,
            )
        }

        private fun createUiState(
            toolName: String,
            toolId: ToolId,
            i18nState: StateFlow<I18n>,
            toolsWithStatus: List<Pair<ChannelId?, ToolDescription>>,
            availableTool: AvailableVersions?,
            i18n: I18n,
        ): ToolVersionsUiState {
            // A null availableTool gives an empty list. A version with no latestBuild is dropped,
            // so it never appears as a row.
            val availableVersions = availableTool?.versions.orEmpty().mapNotNull { availableVersion ->
                val latestBuild = availableVersion.latestBuild ?: return@mapNotNull null
                // Entries are matched by build number, and lastOrNull means the last one wins. For
                // example, if two entries both have build 5, the second one's channel and state
                // are used.
                val availableBuild = toolsWithStatus.lastOrNull { it.second.buildNumber == latestBuild.id }
                val versionState = availableBuild?.second?.state

                val isInstalled = versionState?.isInstalled ?: false

                // With no matching entry, the row is not installed and can be installed; a
                // matching entry allows install only while its state is idle. A progress view
                // model exists only for an Updating state with a non-null progress state.
                ToolVersionUiState(
                    toolId = toolId,
                    toolName = toolName,
                    version = availableVersion.versionName,
                    buildReleased = latestBuild.released,
                    buildNumber = latestBuild.id,
                    distributionId =
                        DistributionId(
                            toolId = toolId,
                            versionName = availableVersion.versionName,
                            buildNumber = latestBuild.id,
                        ),
                    isStableVersion = availableVersion.stable,
                    isInstalled = isInstalled,
                    canBeInstalled = versionState == null || versionState.isIdle(),
                    isWhatsNewAvailable = availableVersion.whatsNewAvailable,
                    channelId = availableBuild?.first,
                    displayFullStatusFlow = versionState?.displayNameStateFlow(i18n),
                    actionProgressViewModel =
                        when (val availableBuildState = versionState) {
                            is ToolDescription.State.Updating ->
                                availableBuildState.progressState?.let {
                                    // It gets the i18n flow rather than the snapshot, so progress
                                    // text can follow later language changes without a rebuild.
                                    ActionProgressViewModelImpl(
                                        it,
                                        i18nState,
                                    )
                                }
                            else -> null
                        },
                )
            }

            // Rows are sorted by release of their latest build in descending order, so a build
            // released later appears above an earlier one.
            return ToolVersionsUiState(
                toolName = toolName,
                availableVersions = availableVersions.sortedByDescending { it.buildReleased },
            )
        }
    }
}
