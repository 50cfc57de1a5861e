package com.jetbrains.toolbox.feed

import com.jetbrains.app.os.AdvancedOsInfo
import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.app.os.asLinux
import com.jetbrains.app.os.isLinux
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import org.tinylog.kotlin.Logger

/**
 * Computed once on first access and shared afterwards, so OS and glibc values reflect the state at
 * that moment.
 */
val toolboxAppCapabilitiesTemplate: Map<String, Comparable<*>> by lazy {
  // Non-Linux systems get BuildNumber.ZERO, so the "glibc" key is always present and comparable.
  val linuxGlibcVersion = if (AdvancedOsInfo.current.isLinux) BuildNumber(AdvancedOsInfo.current.asLinux().glibcVersion) else BuildNumber.ZERO
  val osBuild = BuildNumber(Os.currentVersion)
  // Missing version components map to "" rather than dropping the key.
  mapOf(
    "toolbox_version" to Build.buildNumber,
    "os" to Os.current.kernelName,
    "os_kernel" to Os.current.kernelName,
    "os_version_major" to (osBuild.components.getOrNull(0) ?: ""),
    "os_version_minor" to (osBuild.components.getOrNull(1) ?: ""),
    "os_version_micro" to (osBuild.components.getOrNull(2) ?: ""),
    "os_version" to osBuild.toString(),
    "cpu_arch" to CpuArch.current.archName,
    "glibc" to linuxGlibcVersion,
  )
}

/**
 * Logs one "key = value" line per entry; an empty map logs nothing.
 */
fun Map<String, *>.dumpCapabilities() = entries.forEach { Logger.info("${it.key} = ${it.value}") }
