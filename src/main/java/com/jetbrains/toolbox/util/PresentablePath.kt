package com.jetbrains.toolbox.util

import okio.Path
import okio.Path.Companion.toPath

/**
 * The path as the user reads it: under the home directory it starts with "~" instead.
 */
fun Path.getPresentablePath(): String {
    val home = System.getProperty("user.home")?.takeIf { it.isNotEmpty() }?.toPath() ?: return toString()
    if (this == home) return "~"
    return if (isAbsolute && segments.size > home.segments.size && segments.take(home.segments.size) == home.segments) "~" + Path.DIRECTORY_SEPARATOR + relativeTo(home).toString() else toString()
}

@JvmName("presentablePathOf")
fun getPresentablePath(path: Path): String = path.getPresentablePath()
