package com.jetbrains.app.os

import com.sun.jna.Function
import java.nio.charset.Charset

/** What the program knows about this OS beyond its kind: the charset of native text and, on Linux, the C library's version. */
sealed class AdvancedOsInfo(val os: Os) {
    val isLinux: Boolean get() = os == Os.Linux

    /** The charset that processes' output and the scripts the program writes use. */
    val systemCharset: Charset =
        System.getProperty("native.encoding")?.let { runCatching { Charset.forName(it) }.getOrNull() } ?: Charset.defaultCharset()

    /** [glibcVersion] is "0" where the C library is not glibc. */
    class Linux(val glibcVersion: String) : AdvancedOsInfo(Os.Linux)

    class Other(os: Os) : AdvancedOsInfo(os)

    companion object {
        val current: AdvancedOsInfo by lazy {
            if (Os.current == Os.Linux) Linux(glibcVersion()) else Other(Os.current)
        }

        private fun glibcVersion(): String =
            runCatching { Function.getFunction("c", "gnu_get_libc_version").invokeString(emptyArray(), false) }.getOrNull() ?: "0"
    }
}

fun AdvancedOsInfo.asLinux(): AdvancedOsInfo.Linux = this as AdvancedOsInfo.Linux
