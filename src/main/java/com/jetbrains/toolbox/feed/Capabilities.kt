/*
 * Builds a lazily computed map of host facts (program build, kernel name, OS version parts, CPU
 * architecture, glibc version) and checks feed package requirements against it.
 * Capabilities.satisfies walks each named capability's operator conditions and uses compare to
 * order the host value against the feed's operand string. matchesCurrentOs maps the running OS to
 * the feed's OS name.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.app.os.AdvancedOsInfo
import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.app.os.asLinux
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.tinylog.kotlin.Logger


val toolboxAppCapabilitiesTemplate: Map<String, Comparable<*>> by lazy {
  // Only Linux reports a glibc version; other systems get BuildNumber.ZERO, so the glibc entry is
  // still a BuildNumber and compares as one.
  val linuxGlibcVersion = if (AdvancedOsInfo.current.isLinux) BuildNumber(AdvancedOsInfo.current.asLinux().glibcVersion) else BuildNumber.ZERO
  val osBuild = BuildNumber(Os.currentVersion)
  // Missing version parts become empty strings; for example, a two-part OS version gives an empty
  // os_version_micro.
  mapOf(
    "toolbox_version" to Build.buildNumber,
    "os" to Os.current.kernelName,
    "os_kernel" to Os.current.kernelName,
    "os_version_major" to (osBuild.components.getOrNull(0) ?: ""),
    "os_version_minor" to (osBuild.components.getOrNull(1) ?: ""),
    "os_version_micro" to (osBuild.components.getOrNull(2) ?: ""),
    "os_version" to osBuild,
    "cpu_arch" to CpuArch.current.archName,
    "glibc" to linuxGlibcVersion,
  )
}

/**
 * Logs each entry at info level as "key = value".
 */
fun Map<String, *>.dumpCapabilities() = entries.forEach { Logger.info("${it.key} = ${it.value}") }

/**
 * What this machine and program are, for the requirements of feed packages: a requirement maps
 * a capability to conditions such as {"${'$'}eq": "arm64"} or {"${'$'}gte": "2.31"}.
 */
class Capabilities(private val values: Map<String, Comparable<*>> = toolboxAppCapabilitiesTemplate) {
    /**
     * Whatever cannot be evaluated passes: null requirements, a capability not in the map,
     * conditions that are not an object, a non-primitive or JSON null operand, and an unknown
     * operator all count as satisfied; every remaining condition must hold.
     */
    fun satisfies(requirements: JsonObject?): Boolean =
        requirements == null || requirements.all { (name, conditions) ->
            val value = values[name] ?: return@all true
            (conditions as? JsonObject)?.all { (operator, operand) ->
                val expected = (operand as? JsonPrimitive)?.contentOrNull ?: return@all true
                // A positive order means the host value is greater than the operand, a negative
                // one that it is smaller.
                val order = compare(value, expected)
                when (operator) {
                    "\$eq" -> order == 0
                    "\$ne" -> order != 0
                    "\$gt" -> order > 0
                    "\$gte" -> order >= 0
                    "\$lt" -> order < 0
                    "\$lte" -> order <= 0
                    else -> true
                }
            } ?: true
        }

    /**
     * If both sides parse as Long they compare as numbers, so "10" beats "9". Otherwise the
     * comparison falls back to case-insensitive text, where "10" sorts before "9" and "ARM64"
     * equals "arm64".
     */
    private fun compare(value: Comparable<*>, expected: String): Int = when (value) {
        is BuildNumber -> value.compareTo(BuildNumber(expected))
        else -> value.toString().toLongOrNull()?.let { number -> expected.toLongOrNull()?.let { number.compareTo(it) } }
            ?: value.toString().compareTo(expected, ignoreCase = true)
    }
}

/**
 * A package's system, as the feed names it, matches the system the program runs on.
 */
fun matchesCurrentOs(feedOs: String): Boolean = when (Os.current) {
    Os.Windows -> feedOs == RemoteOs.Windows.feedName
    Os.Mac -> feedOs == RemoteOs.MacOs.feedName
    Os.Linux -> feedOs == RemoteOs.Linux.feedName
}
