package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelState
import okio.FileSystem
import okio.Path

/**
 * Asks every installed IDE channel to take the language chosen in the settings again.
 */
internal fun reapplyLocalizationCollector(toolManager: ToolManager, localizer: IntelliJLocalizer) {
    toolManager.model.value.forEach { (channelId, state) ->
        if (state is ChannelState.HoldsInstalledTool && state.tool.intellijExtension != null) {
            toolManager.reconfigure(channelId, localizer)
        }
    }
}

/**
 * Edits "early-access-registry.txt" in an IDE's config directory: each key on one line and its
 * value on the next.
 */
internal fun FileSystem.updateIntelliJEarlyAccessRegistry(configDirectory: Path, block: (MutableMap<String, String>) -> Unit) {
    val file = configDirectory / "early-access-registry.txt"
    val registry = linkedMapOf<String, String>()
    if (exists(file)) {
        read(file) { readUtf8() }.lines().chunked(2).filter { it[0].isNotEmpty() }.forEach { pair ->
            registry[pair[0]] = pair.getOrElse(1) { "" }
        }
    }
    block(registry)
    createDirectories(configDirectory)
    write(file) { registry.forEach { (key, value) -> writeUtf8(key).writeUtf8("\n").writeUtf8(value).writeUtf8("\n") } }
}
