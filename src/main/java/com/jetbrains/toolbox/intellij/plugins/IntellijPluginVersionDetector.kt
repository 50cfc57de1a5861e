package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import okio.Path

/**
 * Reads the version of the plugin installed at a path; null when it can't be read.
 */
interface IntellijPluginVersionDetector {
    suspend fun detectPluginVersion(pluginPath: Path): BuildNumber?
}
