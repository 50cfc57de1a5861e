package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.EphemeralTool

/**
 * Reads and sets whether an IDE channel starts in split mode (a separate frontend process).
 */
interface IntelliJSplitModeHelper {
    /** Null when the tool can't run in split mode. */
    suspend fun getSplitModeState(channel: Channel, tool: EphemeralTool): Boolean?

    fun setSplitModeState(channel: Channel, state: Boolean): Channel
}
