package com.jetbrains.app.os

import java.util.concurrent.TimeUnit

/**
 * The processor architectures the program is built for. [archName] is the name the product feed uses in its
 * "cpu_arch" requirement.
 */
enum class CpuArch(val archName: String) {
    X86_64("x86_64"), ARM64("arm64");

    companion object {
        val current: CpuArch = detect(System.getProperty("os.arch").orEmpty())

        val isArm64: Boolean get() = current == ARM64

        @JvmName("currentArch") fun getCurrent(): CpuArch = current
        @JvmName("isArm64Arch") fun isArm64(): Boolean = isArm64

        internal fun detect(osArch: String): CpuArch = when (osArch.lowercase()) {
            "aarch64", "arm64" -> ARM64
            else -> X86_64
        }

        /**
         * True when this x86-64 process runs translated on an ARM machine (Rosetta on macOS, emulation on Windows on
         * ARM), where a native build would serve the user better.
         */
        fun isUnderEmulation(): Boolean {
            if (current != X86_64) return false
            return when (Os.current) {
                Os.Mac -> runCatching {
                    val process = ProcessBuilder("sysctl", "-in", "sysctl.proc_translated").redirectErrorStream(true).start()
                    val output = process.inputStream.bufferedReader().readText().trim()
                    process.waitFor(5, TimeUnit.SECONDS)
                    output == "1"
                }.getOrDefault(false)
                Os.Windows -> System.getenv("PROCESSOR_ARCHITEW6432").equals("ARM64", ignoreCase = true) ||
                    System.getenv("PROCESSOR_IDENTIFIER").orEmpty().contains("ARM", ignoreCase = true)
                Os.Linux -> false
            }
        }
    }
}
