package com.jetbrains.toolbox.platform.resource

/** Reads bundled files by path ("toolbox.svg", "app-logo/icon.svg"); null when there is none. */
fun interface ResourceReader {
    fun read(path: String): ByteArray?
}
