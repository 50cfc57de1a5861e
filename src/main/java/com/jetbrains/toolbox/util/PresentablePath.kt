package com.jetbrains.toolbox.util

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.contains
import okio.Path

/** The path as people read it: under the home directory it starts with `~` (not on Windows). */
fun Path.getPresentablePath(): String {
    val home = StandardPaths.home
    return when {
        Os.isWindows() || this !in home -> toString()
        this == home -> "~"
        else -> "~/" + relativeTo(home)
    }
}

@JvmName("presentablePathOf")
fun getPresentablePath(path: Path): String = path.getPresentablePath()
