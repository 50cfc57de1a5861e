package com.jetbrains.toolbox.common

import okio.Path

/**
 * The per-user and system locations the program reads and writes. [com.jetbrains.toolbox.StandardPathsBase] resolves
 * them for the running OS; tests hand in their own.
 */
interface WellKnownPaths {
    val home: Path
    val localAppData: Path
    val systemInstallPath: Path
    val additionalSystemInstallPaths: List<Path>
    val toolboxDataLocation: Path
    val userInstallPath: Path
    val toolboxCacheLocation: Path
    val applicationDir: Path
    val toolboxSystemDataLocation: Path
    val configHome: Path
    val cacheHome: Path
    val dataHome: Path
    val logsHome: Path
    val vSCodeConfigDir: Path
}
