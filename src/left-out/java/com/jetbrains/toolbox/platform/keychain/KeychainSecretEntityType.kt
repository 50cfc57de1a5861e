package com.jetbrains.toolbox.platform.keychain

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityBuilder
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.toolbox.rhizome.toolboxStorageKey

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType

import kotlin.reflect.KClass

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Base class for entity types of secrets stored in the platform keychain.
 *
 * @param E The concrete type of [KeychainSecret] that this class represents.
 * @param V The type of the secret value.
 */
abstract class KeychainSecretEntityType<E : KeychainSecret<V>, V : Any>(
  ident: KClass<out E>,
  cons: (eid: Int) -> E,
  val serializer: KSerializer<V>,
) : DurableEntityType<E>(ident, cons) {
  /**
   * Identifier for the service that the secret is associated with.
   */
  internal val serviceIdAttr = requiredValue("serviceId", String.serializer(), Indexing.INDEXED)

  /**
   * Identifier for the account that the secret is associated with.
   */
  internal val accountIdAttr = requiredValue("accountId", String.serializer())

  /**
   * Current secret value.
   */
  internal val stateAttr = optionalTransient<KeychainSecretState<V>>("state")

  /**
   * Finds all keychain secrets with the specified [serviceId].
   */
  protected fun entities(serviceId: String): Set<E> =
    serviceIdAttr.entities(serviceId)

  /**
   * Creates a new secret entity holding the given secret value.
   */
  context(_: ChangeScope)
  /**
   * The secret starts in the `Value` state, so `secret` is readable right after creation without
   * waiting.
   */
  protected fun new(serviceId: String, accountId: String, secretValue: V): E =
    new { it.init(serviceId, accountId, secretValue) }

  /**
   * Subclasses can call this from their own builder and add extra attributes in the same `new`
   * block, as `StringSecret` does. The storage key attribute makes the entity durable under the
   * toolbox storage key.
   */
  protected fun EntityBuilder.Target<E>.init(serviceId: String, accountId: String, secretValue: V) {
    set(Durable.storageKeyAttr, toolboxStorageKey)
    set(serviceIdAttr, serviceId)
    set(accountIdAttr, accountId)
    set(stateAttr, KeychainSecretState.Value(secretValue))
  }
}
