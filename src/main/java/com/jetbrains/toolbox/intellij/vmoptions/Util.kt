/*
 * Works out where an IDE's vmoptions file lives and derives a default heap size. A tool instance
 * uses its channel's custom file only when the IntelliJ settings turn the default location off.
 * Otherwise it uses a file in the default config directory, named after the shell launcher plus an
 * OS suffix. The JvmName-annotated functions repeat these properties under distinct JVM names.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.intellij.getCurrentDefaultConfigDirectories
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.shell.model.shellLauncher
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path
import okio.Path.Companion.toPath
import kotlin.ranges.coerceIn

val ToolInstance.vmoptionsPath: Path?
    get() = if(channel.intellij?.defaultVmOptionsLocation == false) {
        channel.customVmOptionsPath
    } else {
        currentVmOptionsPath
    }

val InstalledTool.defaultVmOptionsPath: Path?
    get() {
        val ideDirectories = intellijExtension?.defaultConfigDirectories ?: return null
        // A missing config directory falls back to an empty relative path instead of null, so only
        // a missing launcher or missing directories yield null.
        val config = ideDirectories.config?.expanded ?: "".toPath()
        val script = shellLauncher?.baseName ?: return null
        return config / generateVmOptionsName(script)
    }

val ToolInstance.currentVmOptionsPath: Path?
    get() {
        val ideDirectories = getCurrentDefaultConfigDirectories() ?: return null
        val config = ideDirectories.config?.expanded ?: "".toPath()
        val script = tool.shellLauncher?.baseName ?: return null
        return config / generateVmOptionsName(script)
    }

val Channel.customVmOptionsPath: Path
    get() = "$installationDirectory.vmoptions".toPath()

// One eighth of the physical memory, clamped to [750m, 2048m]
fun computeDefaultXmxForIntelliJ(totalMemoryBytes: Long): String {
    val totalMemoryMiB = totalMemoryBytes / 1048576
    val minMemoryMiB = 750L
    val maxMemoryMiB = 2048L
    // E.g. 4 GiB is 4096 MiB, and 4096/8 = 512 is raised to 750m; 32 GiB gives 4096, capped at
    // 2048m.
    val maxHeapMiB = (totalMemoryMiB / 8).coerceIn(minMemoryMiB, maxMemoryMiB)
    return "${maxHeapMiB}m"
}

/**
 * E.g. "idea" gives idea.vmoptions on Mac, idea64.vmoptions on Linux and idea64.exe.vmoptions on
 * Windows.
 */
fun generateVmOptionsName(defaultShellScriptName: String, os: Os = Os.current): String {
    return defaultShellScriptName + when(os) {
        Os.Mac -> ""
        Os.Linux -> "64"
        Os.Windows -> "64.exe"
    } + ".vmoptions"
}

@JvmName("vmoptionsPathOf")
fun ToolInstance.getVmoptionsPath(): Path? = vmoptionsPath

@JvmName("vmoptionsPathFor")
fun getVmoptionsPath(toolInstance: ToolInstance): Path? = toolInstance.vmoptionsPath

@JvmName("customVmOptionsPathOf")
fun Channel.getCustomVmOptionsPath(): Path = customVmOptionsPath

@JvmName("defaultVmOptionsPathOf")
fun InstalledTool.getDefaultVmOptionsPath(): Path? = defaultVmOptionsPath
