@file:JvmName("ToolboxApp")
@file:JvmMultifileClass

package com.jetbrains.toolbox.entry

/**
 * Process entry point; points the native libraries (Skiko, JNA) at their bundled locations.
 */
fun main(args: Array<String>) {
    // These paths are relative to the working directory and must be set before any native library
    // loads.
    System.setProperty("skiko.library.path", "../skiko")
    val osName = System.getProperty("os.name")!!
    val jnaOs = if (osName.contains("mac", ignoreCase = true)) {
        "darwin"
    } else if (osName.contains("win", ignoreCase = true)) {
        "win32"
    } else {
        "linux"
    }
    // Any architecture other than aarch64 falls back to x86-64.
    val jnaArch = if (System.getProperty("os.arch") == "aarch64") "aarch64" else "x86-64"
    val jnaPath = "../jna/com/sun/jna/$jnaOs-$jnaArch"

    System.setProperty("jna.library.path", ".")
    System.setProperty("jna.boot.library.path", jnaPath)
    System.setProperty("jna.nounpack", "true")
    System.setProperty("jna.nosys", "true")
    System.setProperty("jna.noclasspath", "true")
    // The command line takes the executable as its first argument, as the native launcher passes it
    val launcherArgs = arrayOf(ProcessHandle.current().info().command().orElse("")) + args
    // null: the start failed, true: the work is done, false: the instance keeps running
    when (ToolboxEntry.startToolboxMain(launcherArgs, ToolboxEntry::class.java.classLoader)) {
        null -> kotlin.system.exitProcess(1)
        true -> kotlin.system.exitProcess(0)
        false -> {}
    }
}
