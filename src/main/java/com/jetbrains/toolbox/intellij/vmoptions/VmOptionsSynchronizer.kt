package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.IntelliJConfigurator
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.flow.collect

/**
 * Reads a VM options file that was edited outside the program back into the channel's settings.
 */
interface VmOptionsSynchronizer {
    fun requestSynchronization(channelId: ChannelId)

    /** Reads every tool's VM options file back, as when the window opens. */
    fun synchronize()
}

class VmOptionsSynchronizerImpl(
    private val toolManager: ToolManager,
    private val intelliJConfigurator: IntelliJConfigurator,
) : VmOptionsSynchronizer {
    // The configurator reads heap size and directories from the file into the channel extension.
    override fun requestSynchronization(channelId: ChannelId) {
        toolManager.reconfigure(channelId, intelliJConfigurator)
    }

    override fun synchronize() = toolManager.model.value.keys.forEach(::requestSynchronization)
}

/**
 * Writes each change of a channel's IDE settings into its VM options file, for as long as the
 * program runs, but not a change into or out of a refresh.
 */
internal suspend fun vmOptionsUpdaterLoop(toolManager: ToolManager, updater: VmOptionsUpdater) {
    var previous = emptyMap<ChannelId, ChannelState>()
    toolManager.model
        .collect { current ->
            current.forEach { (id, state) ->
                // A change into a refresh (from a settings save that wrote the file itself, detection or an installed
                // update) and one out of it (read from the file) are not written: written late, either could undo a
                // newer save's write.
                if (state is ChannelState.Refreshing || previous[id] is ChannelState.Refreshing) return@forEach
                val before = previous[id]?.toToolInstanceOrNull() ?: return@forEach
                val instance = state.toToolInstanceOrNull() ?: return@forEach
                val changed = before.channel.extensions.filterIsInstance<IntelliJChannelExtension>() !=
                    instance.channel.extensions.filterIsInstance<IntelliJChannelExtension>()
                if (changed) updater.updateVmOptions(before, instance)
            }
            previous = current
        }
}
