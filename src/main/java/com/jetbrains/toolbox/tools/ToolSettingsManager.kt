/*
 * Screens follow the compact list and one tool's full settings through StateFlows, and each setter
 * changes a single setting of one channel by its id. The VMOptionsError cases keep apart a tool
 * with no VM options file and one whose file path does not exist.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.IDEDirectories
import kotlinx.coroutines.flow.StateFlow
import okio.Path

/**
 * Reads and changes the per-tool settings.
 */
interface ToolSettingsManager {
    suspend fun getCompactSettings(): StateFlow<Map<ChannelId, CompactToolSettings>>
    /**
     * The flow's value is nullable, so readers must handle a channel with no settings to show.
     */
    suspend fun getSettings(channelId: ChannelId): StateFlow<ToolSettings?>
    suspend fun logsExist(channelId: ChannelId): Boolean
    suspend fun getLogs(channelId: ChannelId): Path?
    suspend fun resetSettings(channelId: ChannelId)
    suspend fun setAutoUpdate(channelId: ChannelId, value: Boolean)
    suspend fun setCustomName(channelId: ChannelId, value: String?)
    /**
     * Takes an Int in the same form as UpdateOption.variant among the tool's updateToOptions.
     */
    suspend fun setUpdateToOption(channelId: ChannelId, variant: Int)
    suspend fun setRunAsAdministrator(channelId: ChannelId, value: Boolean)
    suspend fun setRunInSplitMode(channelId: ChannelId, value: Boolean)
    suspend fun setKeepUsingVersionToggle(channelId: ChannelId, value: Boolean)
    suspend fun setShellLauncherName(channelId: ChannelId, value: String)
    /**
     * Changes the VM options location, the heap size and the IDE directories together in one call;
     * xmx may be null, as IntelliJOptions.xmx may.
     */
    suspend fun setIntelliJSettings(channelId: ChannelId, useDefaultVmOptions: Boolean, xmx: String?, ideDirectories: IDEDirectories)
    suspend fun editVmOptions(channelId: ChannelId)

    companion object {
        /** Why the VM options of a tool cannot be edited. */
        sealed class VMOptionsError(message: String) : Exception(message) {
            /** The tool has no VM options file at all. */
            data object VMOptionsMissing : VMOptionsError("The tool has no VM options file")

            /**
             * Carries the path that was looked for, and the message names it.
             */
            class VMOptionsFileNotFound(val path: Path) : VMOptionsError("File $path doesn't exist")
        }
    }
}
