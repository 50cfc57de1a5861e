package com.jetbrains.toolbox.api.core.os

import java.net.URL
import java.nio.file.Path

/** Opens files and links on this machine's desktop. */
interface LocalDesktopManager {
    fun openPath(path: Path)
    fun openUrl(url: URL)
}
