package com.jetbrains.toolbox.tools.logs

import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * Knows where one kind of tool writes its logs; null for other tools.
 */
interface ToolLogsDirectoryProvider {
    suspend fun provideLogsDirectoryFor(tool: ToolInstance): Path?
}
