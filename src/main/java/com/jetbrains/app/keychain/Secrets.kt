/*
 * Keeps keychain entries in sync with secret entities in the database. handleSecrets starts a
 * handler for each keychain secret entity type, and that handler runs a task for each entity of
 * the type. A task first loads an entity that has no state yet from the keychain, storing either
 * the decoded value or a failure. It then writes each later non-null state back to the keychain.
 * When the entity no longer matches, it writes an empty string in its place.
 */
package com.jetbrains.app.keychain

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.getOptional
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

/**
 * Generates the UUID on Dispatchers.IO instead of the caller's dispatcher.
 */
suspend fun randomUuid(): Uuid {
  return withContext(Dispatchers.IO) { Uuid.random() }
}

fun CoroutineScope.handleSecrets(keychain: Keychain): Job = launch {
  each(EntityType)
    .filterIsInstance<KeychainSecretEntityType<*, *>>()
    .launchOnEach { et ->
      @Suppress("UNCHECKED_CAST")
      handleKeychainEntityType(keychain, et as KeychainSecretEntityType<KeychainSecret<Any>, Any>)
    }
  // Throws only if launchOnEach ever returns.
  error("unreachable")
}

suspend fun <E : KeychainSecret<V>, V : Any> handleKeychainEntityType(
  keychain: Keychain,
  entityType: KeychainSecretEntityType<E, V>,
): Nothing {
  each(entityType).launchOnEach { entity ->
    val state = entity.getOptional(entityType.stateAttr)
    // Only an entity with no stored state is loaded from the keychain. An entity that already has
    // state goes straight to the writing loop.
    if (state == null) {
      readSecretFromKeychain(keychain, entityType.serializer, entity)
    }
    writeSecretToKeychain(keychain, entityType.serializer, entity)
  }
  error("unreachable")
}

private val json = Json {
  // Properties that still hold their default values are left out of the stored JSON.
  encodeDefaults = false
}

private suspend fun <V : Any> readSecretFromKeychain(
  keychain: Keychain,
  serializer: KSerializer<V>,
  entity: KeychainSecret<V>,
) {
  val serviceId =
    entity.serviceId
  val accountId = entity.accountId
  while (true) {
    when (val lookupResult = keychain.read(serviceId, accountId)) {
      is LookupResult.Found -> {
        LOG.debug("$entity: found in keychain")
        val value = try {
          // Bad JSON becomes a failure state on the entity instead of an exception.
          json.decodeFromString(serializer, lookupResult.value)
        }
        catch (ex: SerializationException) {
          change {
            entity.setFailure(
              "$entity: failed to deserialize secret",
              ex
            )
          }
          break
        }
        change {
          entity.setSecret(value)
        }
        break
      }
      is LookupResult.NotFound -> {
        change {
          entity.setFailure(
            "$entity: not found in keychain. Message: ${lookupResult.message}",
            null
          )
        }
        break
      }
      is LookupResult.Unavailable -> {
        // Unavailable is the only result that loops. Found and NotFound each record one outcome
        // and leave the loop.
        LOG.info("'$entity': keychain is not available. Message: ${lookupResult.message}")
        // retry until the keychain becomes available
        delay(10.seconds)
        continue
      }
    }
  }
}

private suspend fun <V : Any> writeSecretToKeychain(
  keychain: Keychain,
  serializer: KSerializer<V>,
  entity: KeychainSecret<V>,
): Nothing {
  val serviceId =
    entity.serviceId
  val accountId = entity.accountId
  try {
    query { entity.state }.filterNotNullMaybe().launchOnEach { secretState ->
      val secretString = when(secretState) {
        is KeychainSecretState.Failure -> {
          // A deleted failure writes an empty string, the same value written when the entity is
          // gone. Any other failure writes nothing.
          if (secretState.deleted) ""
          else return@launchOnEach
        }
        is KeychainSecretState.Value -> json.encodeToString(serializer, secretState.value)
      }
      LOG.debug("$entity: writing to keychain")
      keychain.write(serviceId, accountId, secretString)
    }
  }
  catch (t: UnsatisfiedMatchException) {
    // the entity is gone: clear the stored secret
    withContext(NonCancellable) {
      // NonCancellable lets this suspending write finish even when the enclosing coroutine is
      // being cancelled.
      LOG.debug("${entity.javaClass.simpleName}(serviceId=$serviceId, accountId=$accountId): removing from keychain")
      keychain.write(serviceId, accountId, "")
    }
    // The exception is rethrown so the caller still sees that the match ended.
    throw t
  }
  error("unreachable")
}
