package com.jetbrains.app.keychain

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import fleet.kernel.StorageKey
import kotlin.uuid.Uuid
import kotlinx.serialization.builtins.serializer

/** A string secret (a token, a password) known by a random id, e.g. in an MCP server's arguments. */
class UuidStringSecret(eid: EID) : KeychainSecret<String>(eid, UuidStringSecret) {
  companion object : KeychainSecretEntityType<UuidStringSecret, String>(
    "com.jetbrains.app.keychain.UuidStringSecret",
    ::UuidStringSecret,
    String.serializer(),
  ) {
    private const val SERVICE_ID = "Secrets"

    context(_: ChangeScope)
    fun new(storageKey: StorageKey, secretId: Uuid, value: String): UuidStringSecret =
      newSecret(storageKey, SERVICE_ID, secretId.toString(), value)

    /** Waits for the secret [secretId] to be read from the keychain. */
    suspend fun keychainSecretString(secretId: Uuid): String {
      val accountId = secretId.toString()
      val secret = entities(SERVICE_ID).firstOrNull { it.accountId == accountId }
        ?: throw KeychainSecretException("No secret $accountId", null)
      return secret.awaitSecret()
    }
  }
}
