/*
 * Mirrors secret-bearing database entities into the system keychain and back. handleSecrets
 * launches one handler per KeychainSecretEntityType, and each handler launches work per entity of
 * that type. An entity with no state yet is first loaded from the keychain, and the result is
 * stored through setSecret or setFailure. After that its state is watched and each Value is
 * serialized and written out. When the entity stops matching, its keychain entry is overwritten
 * with an empty string.
 */
package com.jetbrains.toolbox.platform.keychain

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.LookupResult
import fleet.kernel.change
import fleet.kernel.rete.UnsatisfiedMatchException
import fleet.kernel.rete.each
import fleet.kernel.rete.filterIsInstance
import fleet.kernel.rete.filterNotNullMaybe
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

private val LOG = Logger.tag("secrets")

suspend fun randomUuid(): Uuid = withContext(Dispatchers.IO) {
  Uuid.random()
}

internal fun CoroutineScope.handleSecrets(keychain: Keychain): Job = launch {
  // every entity type that holds keychain secrets gets its own handler
  EntityType.each()
    .filterIsInstance<KeychainSecretEntityType<*, *>>()
    .launchOnEach { handleKeychainEntityType(keychain, it) }
}

private suspend fun <E : KeychainSecret<V>, V> handleKeychainEntityType(
  keychain: Keychain,
  entityType: KeychainSecretEntityType<E, V>,
) {
  entityType.each().launchOnEach {
    // The keychain is read only when no state is set yet, so an entity created with a value skips
    // the lookup and goes straight to writing.
    if (it.getOptional(entityType.stateAttr) == null) {
      readSecretFromKeychain(keychain, entityType.serializer, it)
    }
    writeSecretToKeychain(keychain, entityType.serializer, it)
  }
}

/**
 * Loops until one final outcome. Found decodes and stores the secret, a decode error or NotFound
 * stores a failure, and Unavailable waits and asks again.
 */
private suspend fun <V> readSecretFromKeychain(
  keychain: Keychain,
  serializer: KSerializer<V>,
  entity: KeychainSecret<V>,
) {
  val serviceId = entity.serviceId.keychainServiceId()
  val accountId = entity.accountId

  while (true) {
    when (val result = keychain.fetchFromKeychain(accountId, serviceId)) {
      is LookupResult.Found -> {
        LOG.debug("$entity: found in keychain")
        val secret = try {
          json.decodeFromString(serializer, result.value)
        }
        catch (t: SerializationException) {
          change {
            entity.setFailure("$entity: failed to deserialize secret", t)
          }
          return
        }
        change {
          entity.setSecret(secret)
        }
        return
      }
      is LookupResult.NotFound -> {
        change {
          entity.setFailure("$entity: not found in keychain. Message: ${result.message}", cause = null)
        }
        return
      }
      is LookupResult.Unavailable -> {
        LOG.info("'$entity': keychain is not available. Message: ${result.message}")
        // There is no retry limit, so this keeps waiting for as long as the keychain stays
        // unavailable.
        delay(10.seconds)
      }
    }
  }
}

private suspend fun <V> writeSecretToKeychain(
  keychain: Keychain,
  serializer: KSerializer<V>,
  entity: KeychainSecret<V>,
): Nothing {
  val serviceId = entity.serviceId.keychainServiceId()
  val accountId = entity.accountId
  try {
    query { entity.state }
      .filterNotNullMaybe()
      .launchOnEach {
        // A failure not marked deleted writes nothing. A deleted failure writes the same empty
        // value that is used on removal.
        val value = when (it) {
          is KeychainSecretState.Failure -> if (it.deleted) {
            ""
          }
          else {
            return@launchOnEach
          }
          is KeychainSecretState.Value -> json.encodeToString(serializer, it.value)
        }
        LOG.debug("$entity: writing to keychain")
        keychain.writeToKeychain(accountId, value, serviceId)
      }
    error("unreachable")
  }
  catch (match: UnsatisfiedMatchException) {
    // the entity is gone: clear its secret even if the scope is being cancelled
    withContext(NonCancellable) {
      LOG.debug("$entity: removing from keychain")
      keychain.writeToKeychain(accountId, "", serviceId)
    }
    // Rethrowing ends this entity's job with the match failure, after the keychain entry has been
    // cleared.
    throw match
  }
}

/**
 * For example, "" gives "Toolbox" and "ide" gives "Toolbox: ide".
 */
private fun String.keychainServiceId(): String {
  return if (isEmpty()) {
    "Toolbox"
  }
  else {
    "Toolbox: $this"
  }
}

/**
 * Reading and writing both use this instance, and encodeDefaults = false leaves properties equal
 * to their defaults out of the stored JSON.
 */
private val json = Json { encodeDefaults = false }
