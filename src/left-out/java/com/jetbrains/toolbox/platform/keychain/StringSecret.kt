/*
 * String secrets identified by a unique UUID, found through the companion and created with their
 * value already set; keychainSecretString suspends until the value is present.
 */
package com.jetbrains.toolbox.platform.keychain

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity

import fleet.kernel.waitForNotNull

import kotlin.uuid.Uuid

import kotlinx.serialization.builtins.serializer

/**
 * Represents a user-provided string secret.
 */
class StringSecret(eid: Int) : KeychainSecret<String>(eid, Companion) {
  /**
   * Unique ID of the secret.
   */
  val id: Uuid by idAttr

  companion object : KeychainSecretEntityType<StringSecret, String>(StringSecret::class, ::StringSecret, String.serializer()) {
    private val idAttr = requiredValue("uuid", Uuid.serializer(), Indexing.UNIQUE)

    fun keychainSecret(secretId: Uuid): StringSecret? =
      idAttr.entity(secretId)

    suspend fun keychainSecretString(secretId: Uuid): String {
      // A missing entity fails at once with KeychainSecretException, while an existing entity with
      // no value suspends until one is set.
      val secret = keychainSecret(secretId) ?: throw KeychainSecretException("Secret with ID '$secretId' not found", null)
      return waitForNotNull { secret.secret }
    }

    context(_: ChangeScope)
    fun new(secretId: Uuid, secretValue: String): StringSecret =
      new {
        // The UUID text becomes the account ID, and the same UUID goes into the unique idAttr that
        // keychainSecret searches.
        it.init("", secretId.toString(), secretValue)
        it.set(idAttr, secretId)
      }
  }
}
