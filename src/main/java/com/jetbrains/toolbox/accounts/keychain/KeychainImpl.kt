package com.jetbrains.toolbox.accounts.keychain

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.toolbox.Keychain
import org.tinylog.kotlin.Logger

// An empty string stands for "not found", null for "unavailable".
internal fun LookupResult<String>.toNullableString(): String? = when (this) {
    is LookupResult.Found -> value
    is LookupResult.NotFound -> ""
    is LookupResult.Unavailable -> null
}

/**
 * Inverse of toNullableString. A stored empty secret therefore reads back as NotFound, not Found.
 */
internal fun String?.toLookupResult(): LookupResult<String> = when {
    this == null -> LookupResult.Unavailable("unavailable")
    this == "" -> LookupResult.NotFound("not found")
    else -> LookupResult.Found(this)
}

/**
 * The program's keychain on the backend chosen at start. Reads follow the convention of [toNullableString]: a
 * missing entry is "", a backend that cannot be reached is null.
 */
class KeychainImpl(private val keychainBackend: KeychainBackend) : Keychain {
    override val backend: String get() = keychainBackend.name

    override fun writeToKeychain(key: String, value: String, service: String) {
        keychainBackend.setPassword(service, key, value)
    }

    override fun fetchFromKeychain(key: String, service: String): String? = try {
        keychainBackend.getPassword(service, key) ?: ""
    } catch (e: Exception) {
        Logger.warn(e) { "Keychain ${keychainBackend.name} cannot be read" }
        null
    }
}
