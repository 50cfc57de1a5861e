/*
 * Reads an installation id, trims it, and returns the SHA-256 of "productCode:salt:id" as
 * lowercase hex. The id comes from MachineGuid via reg on Windows, IOPlatformUUID via ioreg on
 * macOS, or the first readable machine-id file elsewhere. A command failure, nonzero exit, timeout
 * or blank id yields null.
 */
package com.jetbrains.fus.reporting.client.id

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * The machine's own id (the OS installation id), hashed together with the product code and a
 * salt, so the raw id never leaves the machine. Null when the OS gives no id.
 */
object MachineIdGenerator {
    fun getAnonymizedMachineId(productCode: String, salt: String): String? {
        // A blank id gives null rather than a hash of product and salt alone.
        val raw = rawMachineId()?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val digest = MessageDigest.getInstance("SHA-256").digest("$productCode:$salt:$raw".toByteArray())
        // Each byte becomes two hex digits, giving 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun rawMachineId(): String? {
        val os = System.getProperty("os.name").lowercase()
        return when {
            os.startsWith("windows") -> command("reg", "query", """HKLM\SOFTWARE\Microsoft\Cryptography""", "/v", "MachineGuid")
                ?.lineSequence()?.firstOrNull { "MachineGuid" in it }?.trim()?.split(Regex("\\s+"))?.lastOrNull()
            os.startsWith("mac") -> command("ioreg", "-rd1", "-c", "IOPlatformExpertDevice")
                ?.lineSequence()?.firstOrNull { "IOPlatformUUID" in it }?.substringAfter("=")?.trim()?.trim('"')
            else -> listOf("/etc/machine-id", "/var/lib/dbus/machine-id").map(Path::of)
                .firstOrNull(Files::isReadable)?.let(Files::readString)
        }
    }

    private fun command(vararg args: String): String? = try {
        val process = ProcessBuilder(*args).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        // readText blocks until the process closes its output, so the ten-second limit only bounds
        // the wait after that.
        if (process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0) output else null
    } catch (_: Exception) {
        null
    }
}
