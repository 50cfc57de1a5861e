/*
 * Builds the view model for a tool page whose tool may not be installed yet. The factory starts
 * two lookups at once, one for the available tool and one for the ordered installed entries, and
 * waits for the first non-null available tool. It then combines both with the i18n state into one
 * view state holding an overview and an optional install footer. The install, cancel and explored
 * actions each launch a coroutine on the shared scope and delegate to the tool state manager.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.common.coroutines.flow.lastOrAwait
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolInstallFooterViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolOverviewViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.toToolLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances come only from create, which builds the view state
 * before construction.
 */
class AvailableToolMetaViewModelImpl private constructor(
    override val toolVersionsViewModel: ToolVersionsViewModel,
    override val state: StateFlow<AvailableToolMetaViewState>,
    override val isRemote: Boolean,

    private val toolId: ToolId,
    private val toolStateManager: ToolStateManager,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    private val toolInstallationDialog: ToolInstallationDialog,
    private val scope: CoroutineScope
) : AvailableToolMetaViewModel {

    /**
     * Steps run in a fixed order: look up the build, show the installation dialog, accept the
     * licence, then install. Each step can end the coroutine before the next one runs.
     */
    override fun install(distributionId: DistributionId) {
        scope.launch {
            // When lastOrAwait yields null there is no build to install, so the coroutine returns
            // without showing any dialog.
            val build = toolStateManager.getAvailableToolBuild(distributionId.toolId, distributionId.versionName, distributionId.buildNumber).lastOrAwait()
                ?: return@launch
            // The dialog gets the canInstall result for the same tool, version and build, and a
            // false answer stops the install.
            if (!toolInstallationDialog.showDialog(
                    toolStateManager.canInstall(
                        distributionId.toolId, distributionId.versionName, distributionId.buildNumber
                    )
                )
            ) return@launch
            // The build's own name and licence text go to the licence prompt, and install is
            // called only when this returns true.
            if (uiLicenseAgreementManager.acceptLicenseAgreement(build.toolName, build.licenseAgreement)) {
                toolStateManager.install(distributionId.toolId, distributionId.versionName, distributionId.buildNumber, false)
            }
        }
    }

    /**
     * The channel id comes from the footer state, which takes it from the installed entry matched
     * in create.
     */
    override fun cancelInstallation(channelId: ChannelId) {
        scope.launch {
            toolStateManager.cancelInstallOrUpdate(channelId)
        }
    }

    override fun explored() {
        scope.launch {
            toolStateManager.explored(toolId)
        }
    }

    companion object {
        /**
         * Suspends until a non-null available tool has appeared, so callers wait for it before
         * they get a view model.
         */
        suspend fun create(
            toolId: ToolId,
            toolName: String,
            isRemote: Boolean,
            toolStateManager: ToolStateManager,
            uiLicenseAgreementManager: UILicenseAgreementManager,
            snackbarManager: SnackbarManager,
            toolInstallationDialog: ToolInstallationDialog,
            i18nState: StateFlow<I18n>,
            scope: CoroutineScope
        ): AvailableToolMetaViewModel {
            val toolVersionsViewModel = ToolVersionsViewModelImpl.create(
                toolId,
                toolName,
                isRemote,
                toolStateManager,
                uiLicenseAgreementManager,
                snackbarManager,
                toolInstallationDialog,
                i18nState,
                scope
            )

            // Both async blocks start before either is awaited, so the two lookups run at the same
            // time.
            val oneTimeAvailableTools = scope.async {
                toolStateManager.getAvailableTool(toolId)
            }
            val oneTimeInstalledTools = scope.async {
                toolStateManager.getOrderedTools(toolId)
            }

            // Used as the fallback in the combine lambda below, so the view state always has a
            // tool even when the current value is null.
            val firstAvailableTool = oneTimeAvailableTools.await().firstNotNull()
            // Awaiting the same Deferred again returns the result it already completed with.
            val tools = oneTimeAvailableTools.await()
            val installedTools = oneTimeInstalledTools.await()

            val state = combineStates(
                tools,
                installedTools,
                i18nState
            ) { tool, installedTools, i18n ->
                val updatedTool = tool ?: firstAvailableTool
                // The stable version drives the distribution id, the installed-entry match and the
                // footer label.
                val updatedToolReleaseVersion = updatedTool.stableVersion
                // An entry matches only when its build number equals the stable version's latest
                // build. With no match, the channel id and the state stay null, and isInstalled
                // becomes false.
                val installedTool =
                    installedTools.firstOrNull { (_, value) -> value.buildNumber == updatedToolReleaseVersion.latestBuild }

                //user may press a button install so we need to be ready to install highlighted version
                val distributionId =
                    DistributionId(toolId, updatedToolReleaseVersion.name, updatedToolReleaseVersion.latestBuild)
                val channelId = installedTool?.first
                val installedToolState = installedTool?.second?.state
                //might not be installed yet
                val isInstalled = installedToolState?.isInstalled ?: false
                // The single homepage link is used only when additionalLinks is null. An empty
                // list is kept as it is, so no links are shown.
                val productOverviewAdditionalLinks =
                    updatedTool.additionalLinks ?: listOf(
                        ProductOverviewAdditionalLink(
                            "homepage",
                            i18n.tr("{{appName}} homepage", "appName" to toolName),
                            i18n.tr(updatedTool.homeUrl)
                        )
                    )
                val toolOverviewViewState = ToolOverviewViewState(
                    toolId,
                    i18n.tr(updatedTool.description),
                    productOverviewAdditionalLinks.map { it.toToolLink(toolId, i18n) },
                    news = updatedToolReleaseVersion.name,
                    originalDistributionId = distributionId
                )

                // The footer is present only while the matched build is not installed. An
                // installed build gets a null footer.
                val toolInstallFooterViewState = if (!isInstalled) {
                    val installProgressViewState =
                        if (installedToolState is ToolDescription.State.Updating) {
                            InstallProgressViewState(
                                installedToolState.displayNameStateFlow(i18n),
                                installedToolState.progressState?.let {
                                    // A progress view model is built only when progressState is
                                    // non-null, and a new one is created each time the combined
                                    // state is recomputed.
                                    ActionProgressViewModelImpl(
                                        it, i18nState
                                    )
                                }
                            )
                        } else null
                    ToolInstallFooterViewState(
                        i18n.tr("Install {{appName}}", "appName" to "$toolName ${updatedToolReleaseVersion.name}"),
                        distributionId,
                        channelId,
                        installProgressViewState,
                    )
                } else null

                AvailableToolMetaViewState(
                    toolId,
                    toolName,
                    toolOverviewViewState,
                    toolInstallFooterViewState
                )
            }

            // The combined state and the collaborators are handed over so that the action methods
            // use the same scope and managers.
            return AvailableToolMetaViewModelImpl(
                toolVersionsViewModel, state, isRemote, toolId, toolStateManager, uiLicenseAgreementManager, toolInstallationDialog, scope
            )
        }
    }
}
