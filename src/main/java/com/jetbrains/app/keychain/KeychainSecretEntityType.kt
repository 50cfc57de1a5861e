/*
 * Declares the attributes and construction helpers shared by every keychain secret entity type.
 * Each subclass supplies an ident, a constructor and a serializer, and KeychainSecret reads the
 * three attributes declared here back through casts. newSecret creates an entity inside a
 * ChangeScope by running init, which stores the storage key, the service and account ids and an
 * initial Value state, so a new secret is readable at once.
 */
package com.jetbrains.app.keychain

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityBuilder
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.StorageKey
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Base entity type helper for [KeychainSecret] subclasses.
 */
abstract class KeychainSecretEntityType<E : KeychainSecret<ValueT>, ValueT : Any>(
  ident: String,
  cons: (EID) -> E,
  val serializer: KSerializer<ValueT>,
) : DurableEntityType<E>(ident, "<unknown>", cons) {
  /**
   * Indexed so that entities(serviceId) can look secrets up by service.
   */
  internal val serviceIdAttr = requiredValue("serviceId", String.serializer(), Indexing.INDEXED)
  internal val accountIdAttr = requiredValue("accountId", String.serializer())
  /**
   * Transient, so the secret value or failure lives only in memory and is not stored with the
   * durable entity.
   */
  internal val stateAttr = optionalTransient<KeychainSecretState<ValueT>>("state")

  protected fun entities(serviceId: String): Set<E> = entities(serviceIdAttr, serviceId)

  context(_: ChangeScope)
  protected fun newSecret(storageKey: StorageKey, serviceId: String, accountId: String, secretValue: ValueT): E =
    new { it.init(storageKey, serviceId, accountId, secretValue) }

  protected fun EntityBuilder.Target<E>.init(storageKey: StorageKey, serviceId: String, accountId: String, secretValue: ValueT) {
    set(Durable.storageKeyAttr, storageKey)
    set(serviceIdAttr, serviceId)
    set(accountIdAttr, accountId)
    set(stateAttr, KeychainSecretState.Value(secretValue))
  }
}
