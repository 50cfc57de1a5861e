package com.jetbrains.toolbox.interop

import okio.Path

/** Reads a macOS application bundle's Info.plist. */
interface PlistResolver {
    /** The bundle's main executable, from CFBundleExecutable; null when the plist doesn't name one. */
    fun resolveExecutablePath(appDirectory: Path): Path?
}
