/*
 * Declares where the UI gets the view models for one remote environment's pages. Every getter
 * except the tools list takes a coroutine scope to publish in and returns a StateFlow for the UI
 * to collect. Pages whose load can fail are wrapped in ModelState. Settings and self-update hand
 * back a plain nullable model instead.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * The view models of one remote environment's pages; each is built once the environment is
 * connected, and published in the given scope.
 */
interface EnvironmentViewManager {
    /**
     * Unlike every getter below, this property takes no publish scope.
     */
    val toolsListViewModel: StateFlow<ToolsListViewModel?>
    fun getAvailableVersionView(toolId: ToolId, toolName: String, publishCoroutineScope: CoroutineScope): StateFlow<ModelState<ToolVersionsViewModel>>
    fun getAvailableToolMetaView(toolId: ToolId, toolName: String, publishCoroutineScope: CoroutineScope): StateFlow<ModelState<AvailableToolMetaViewModel>>
    fun getInstalledToolsMetaView(data: InstalledToolData, publishCoroutineScope: CoroutineScope): StateFlow<ModelState<InstalledToolMetaViewModel>>
    fun getLeftoverIDEDirectoriesModel(publishCoroutineScope: CoroutineScope): StateFlow<ModelState<LeftoverIDEDirectoriesViewModel>>
    /**
     * This returns a nullable model rather than a ModelState, so the settings page has no Error
     * case to show; the same holds for self-update below.
     */
    fun getSettingsViewModel(publishCoroutineScope: CoroutineScope): StateFlow<SettingsViewModel?>
    fun getSelfUpdateViewModel(publishCoroutineScope: CoroutineScope): StateFlow<SelfUpdateViewModel?>
    fun getWhatsNewInInstalledToolViewModel(channelId: String, displayForUpdate: Boolean, publishCoroutineScope: CoroutineScope): StateFlow<ModelState<WhatsNewInInstalledToolViewModel>>
    fun getWhatsNewInAvailableToolViewModel(distributionId: DistributionId, toolName: String, publishCoroutineScope: CoroutineScope): StateFlow<ModelState<WhatsNewInAvailableToolViewModel>>

    /**
     * Loading and Error are typed ModelState<Nothing>, so with the out variance one instance fits
     * a flow of any T. Error keeps only a message, and Success keeps the built model.
     */
    sealed interface ModelState<out T> {
        data object Loading : ModelState<Nothing>
        data class Error(val message: String) : ModelState<Nothing>
        data class Success<T>(val state: T) : ModelState<T>
    }
}
