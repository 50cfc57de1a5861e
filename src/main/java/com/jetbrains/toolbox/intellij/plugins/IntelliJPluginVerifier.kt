package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.platform.tools.PluginId
import okio.Path

/**
 * Checks a downloaded plugin archive before it is unpacked.
 */
interface IntelliJPluginVerifier {
    suspend fun verifyZippedPlugin(path: Path, pluginId: PluginId): Result

    enum class Result { Success, Failure, Skipped }
}
