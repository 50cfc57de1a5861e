/*
 * Declares the tools page's view model and the sealed states of its three lists. The installed,
 * available and subscription lists are each a StateFlow that starts in a loading case and later
 * holds a case with the items, and consumers branch on that case. The available list can also say
 * that installation is prohibited, and only its Tools case carries the connectedToTbe flag.
 * Several actions return a dialog view model or a Job instead of a finished result.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import okio.Path

/**
 * The installed tools, the tools that can be installed, and what the user does with them.
 */
interface ToolsListViewModel {
    val isRemote: Boolean
    val snackbarManager: SnackbarManager
    val i18n: StateFlow<I18n>
    val coroutineScope: CoroutineScope
    val licenseUIEnabled: StateFlow<Boolean>
    val currentlyOpening: StateFlow<Set<ChannelId>>
    val installed: StateFlow<DisplayedInstalledTools>
    val available: StateFlow<DisplayedAvailable>
    val availableSubscriptions: StateFlow<DisplayedAvailableSubscriptions>
    fun install(toolId: ToolId, toolName: String, stableVersionName: String, latestBuildNumber: BuildNumber, isUnmanaged: Boolean)
    fun installLocalCounterpart(channelId: ChannelId)
    fun updateApplication(channelId: ChannelId)
    fun updateAll()
    fun scheduleApplicationsListRefresh()
    /**
     * Returns the launched Job, so the caller can wait for the wizard or cancel it.
     */
    fun launchSetupWizard(channelId: ChannelId, toolId: ToolId): Job
    /**
     * With the defaults the call does not ask to wait, and runAs and runInSplitMode are passed as
     * null.
     */
    suspend fun launchTool(channelId: ChannelId, toolId: ToolId, wait: Boolean = false, runAs: RunAsMode? = null, runInSplitMode: Boolean? = null)
    suspend fun launchTool(executable: Path, arguments: List<String>, runAsMode: RunAsMode)
    fun shutdownTool(channelId: ChannelId, force: Boolean)
    /**
     * Returns a dialog view model rather than a result; the caller follows that dialog's state and
     * presses its primary button to move it on.
     */
    fun uninstall(channelId: ChannelId, uiCoroutineScope: CoroutineScope): UninstallToolDialogViewModel
    fun stopProcessesToUpdate(channelId: ChannelId, uiCoroutineScope: CoroutineScope): ContinueUpdateDialogViewModel
    fun cancel(channelId: ChannelId)
    fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber)
    fun updateToSkipped(channelId: ChannelId)
    fun downgrade(channelId: ChannelId)
    fun revealed(toolId: ToolId)
    fun reorderTools(fromIndex: Int, toIndex: Int)
    fun showLogs(channelId: ChannelId)
    fun restart(channelId: ChannelId)
}

/**
 * The installed list; empty while it loads or while the feed is not connected.
 */
sealed class DisplayedInstalledTools(val tools: List<InstalledToolViewState>) {
    /** How many installed tools have an update to install: the count on the Tools tab. */
    val updatesCount: Int get() = tools.count { it.canBeUpdated }
    /**
     * Both loading cases pass an empty list to the base class, so updatesCount reads 0 while
     * loading; for Tools holding three tools of which one can be updated it reads 1.
     */
    data object StillLoading : DisplayedInstalledTools(emptyList())
    data object FeedLoading : DisplayedInstalledTools(emptyList())
    /**
     * A plain class, not a data class: two Tools with equal lists are not equal, so a StateFlow
     * still emits a new Tools even when its list has not changed.
     */
    class Tools(tools: List<InstalledToolViewState>) : DisplayedInstalledTools(tools)
}

sealed interface DisplayedAvailable {
    data object StillLoading : DisplayedAvailable
    data object InstallationProhibited : DisplayedAvailable
    data class Tools(val tools: List<AvailableToolViewState>, val connectedToTbe: Boolean) : DisplayedAvailable
}

sealed interface DisplayedAvailableSubscriptions {
    data object Loading : DisplayedAvailableSubscriptions
    data class Subscriptions(val subscriptions: List<SubscriptionViewState>) : DisplayedAvailableSubscriptions {
        companion object {
            /**
             * One shared empty case; as a data class it equals any other Subscriptions built from
             * an empty list.
             */
            val empty = Subscriptions(emptyList())
        }
    }
}
