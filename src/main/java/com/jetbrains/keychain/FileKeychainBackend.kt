package com.jetbrains.keychain

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.serialization.json.Json

/**
 * The fallback for systems without a keychain service: secrets in a JSON file that only the user
 * may read.
 */
internal class FileKeychainBackend(private val file: File) : KeychainBackend {
    override val name = "linux-fallback"

    override val isAvailable: Boolean
        get() = true

    @Synchronized
    override fun getPassword(service: String, account: String): String? = read()[service]?.get(account)

    @Synchronized
    override fun setPassword(service: String, account: String, password: String) {
        val secrets = read().toMutableMap()
        secrets[service] = secrets[service].orEmpty() + (account to password)
        file.parentFile?.mkdirs()
        val temp = File(file.path + ".tmp")
        temp.writeText("")
        try {
            Files.setPosixFilePermissions(temp.toPath(), PosixFilePermissions.fromString("rw-------"))
        } catch (_: UnsupportedOperationException) {
            // not a POSIX file system: the user's profile protects the file
        }
        temp.writeText(Json.encodeToString(secrets))
        Files.move(temp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
    }

    private fun read(): Map<String, Map<String, String>> =
        if (file.exists()) Json.decodeFromString(file.readText()) else emptyMap()
}
