package com.jetbrains.toolbox.jbclient

import okio.Path

/** Where thin-client builds are installed, one directory per build under it; null when unknown. */
interface ClientInstallPathProvider {
    val installDirectoryPath: Path?
}
