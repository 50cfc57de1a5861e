package com.jetbrains.keychain

import com.jetbrains.keychain.interop.GError
import java.io.File
import kotlin.time.Duration
import org.slf4j.LoggerFactory

/** Where the program keeps its secrets: the OS keychain, or a file when there is none. */
interface KeychainBackend {
    /** Stored with the program's data, so the same backend is picked at the next start. */
    val name: String

    val isAvailable: Boolean

    fun getPassword(service: String, account: String): String?

    fun setPassword(service: String, account: String, password: String)
}

/** The Secret Service didn't answer within the storage timeout. */
class GnomeKeychainIsNotResponding(message: String) : Exception(message) {
    companion object {
        fun credentialsStorageFailed() =
            GnomeKeychainIsNotResponding("The keychain did not answer in time, the credentials were not stored")
    }
}

/** The Secret Service refused to store the credentials. */
class GnomeKeychainCredentialsStorageFailure(message: String) : Exception(message) {
    companion object {
        fun credentialsStorageFailed(error: GError?) =
            GnomeKeychainCredentialsStorageFailure("The keychain failed to store the credentials: ${error?.message}")
    }
}

/**
 * Picks the backend: the [preferred] one (the backend chosen at an earlier start) if it is still
 * available, else the first available of libsecret and the file in [dataDirectory].
 * [timeout] bounds how long storing a secret may wait for the Secret Service.
 */
fun selectBackend(dataDirectory: File, preferred: String?, timeout: Duration): KeychainBackend {
    val candidates = listOf(
        lazy<KeychainBackend> { LinuxLibsecretKeychainBackend(timeout) },
        lazy<KeychainBackend> { FileKeychainBackend(dataDirectory.resolve(".secrets.json")) },
    )
    val available = candidates.asSequence().map { it.value }.filter { backend ->
        try {
            backend.isAvailable
        } catch (t: Throwable) {
            LoggerFactory.getLogger(KeychainBackend::class.java).info("Keychain backend ${backend.name} failed: ${t.message}")
            false
        }
    }.toList()
    return available.firstOrNull { it.name == preferred } ?: available.first()
}
