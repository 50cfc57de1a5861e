package com.jetbrains.app.os

/**
 * The desktop operating systems the program runs on, detected once from "os.name".
 *
 * Callers use both the property form (`Os.isWindows`) and the getter form (`Os.isWindows()`), so both are declared.
 */
enum class Os {
    Windows, Mac, Linux;

    /** The kernel's name as `uname -s` gives it, sent to servers that serve per-platform answers. */
    val kernelName: String
        get() = when (this) {
            Windows -> "Windows"
            Mac -> "Darwin"
            Linux -> "Linux"
        }

    companion object {
        val current: Os = detect(System.getProperty("os.name").orEmpty())

        /** The OS version as the JVM reports it, e.g. "10.0" on Windows or "14.5" on macOS. */
        val currentVersion: String = System.getProperty("os.version").orEmpty()

        /** E.g. "Windows 11 10.0" or "Mac OS X 14.5". */
        val currentNameAndVersion: String = "${System.getProperty("os.name")} $currentVersion"

        val isWindows: Boolean get() = current == Windows
        val isMac: Boolean get() = current == Mac
        val isLinux: Boolean get() = current == Linux
        val isUnix: Boolean get() = current != Windows

        @JvmName("currentOs") fun getCurrent(): Os = current
        @JvmName("isWindowsOs") fun isWindows(): Boolean = isWindows
        @JvmName("isMacOs") fun isMac(): Boolean = isMac
        @JvmName("isLinuxOs") fun isLinux(): Boolean = isLinux
        @JvmName("isUnixOs") fun isUnix(): Boolean = isUnix

        internal fun detect(osName: String): Os = when {
            osName.startsWith("Windows", ignoreCase = true) -> Windows
            osName.startsWith("Mac", ignoreCase = true) || osName.startsWith("Darwin", ignoreCase = true) -> Mac
            else -> Linux
        }
    }
}
