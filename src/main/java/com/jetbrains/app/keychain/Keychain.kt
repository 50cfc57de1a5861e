package com.jetbrains.app.keychain

/** The store of the program's secrets, by service and key. An empty secret deletes the entry. */
interface Keychain {
  suspend fun read(service: String, key: String): LookupResult<String>

  suspend fun write(service: String, key: String, secret: String)
}

/** A keychain read: the value, no such entry, or no keychain to ask at the moment. */
sealed interface LookupResult<out T> {
  class Found<T>(val value: T) : LookupResult<T>

  class NotFound(val message: String) : LookupResult<Nothing>

  class Unavailable(val message: String) : LookupResult<Nothing>
}

/** Reading a secret that failed to load or was deleted. */
class KeychainSecretException(message: String, cause: Throwable?) : Exception(message, cause)
