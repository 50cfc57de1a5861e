package com.jetbrains.toolbox.fus

import com.jetbrains.app.os.Os

/** The OS as statistics name it: "Windows", "Mac" or "Linux". */
val OSForStatistics: String get() = Os.current.name

/** The OS family member: the Linux distribution from /etc/os-release, else the JVM's OS name. */
@get:JvmName("getOSFlavorForStatisticsValue")
val OSFlavorForStatistics: String get() = getOSFlavorForStatistics()

@get:JvmName("getOSVersionForStatisticsValue")
val OSVersionForStatistics: String get() = getOSVersionForStatistics()

fun getOSFlavorForStatistics(): String =
    if (Os.isLinux) osRelease("ID") ?: "linux" else System.getProperty("os.name").orEmpty()

fun getOSVersionForStatistics(): String =
    if (Os.isLinux) osRelease("VERSION_ID") ?: Os.currentVersion else Os.currentVersion

private fun osRelease(key: String): String? = runCatching {
    java.io.File("/etc/os-release").readLines()
        .firstOrNull { it.startsWith("$key=") }?.substringAfter('=')?.trim('"')
}.getOrNull()
