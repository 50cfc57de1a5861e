package com.jetbrains.app.keychain

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.set
import fleet.kernel.waitForNotNull

/**
 * Base entity for keychain secrets.
 *
 * The secret value is kept in a transient state attribute.
 * Use [serviceId] together with [accountId] to identify the secret.
 * Use [awaitSecret] before reading [secret] when the value may not be available yet.
 *
 * @param ValueT secret payload type.
 */
abstract class KeychainSecret<ValueT : Any>(
  override val eid: EID,
  private val et: KeychainSecretEntityType<out KeychainSecret<ValueT>, ValueT>,
) : Entity {
  /** Service the secret belongs to. */
  val serviceId: String by serviceIdAttr

  /** Account identifier within [serviceId]. */
  val accountId: String by accountIdAttr

  /**
   * The cast is unchecked. It relies on et declaring its attributes for an entity type whose value
   * type is this ValueT.
   */
  protected val serviceIdAttr: Attributes<KeychainSecret<ValueT>>.Required<String>
    get() = et.serviceIdAttr as Attributes<KeychainSecret<ValueT>>.Required<String>

  protected val accountIdAttr: Attributes<KeychainSecret<ValueT>>.Required<String>
    get() = et.accountIdAttr as Attributes<KeychainSecret<ValueT>>.Required<String>

  /**
   * The state is transient and starts absent, so secret reads null until a value or a failure is
   * set.
   */
  private val stateAttr: Attributes<KeychainSecret<ValueT>>.Optional<KeychainSecretState<ValueT>>
    get() = et.stateAttr as Attributes<KeychainSecret<ValueT>>.Optional<KeychainSecretState<ValueT>>

  internal val state: KeychainSecretState<ValueT>? by stateAttr

  /**
   * Secret value, or `null` when it is not set yet.
   *
   * @throws KeychainSecretException if loading failed or the secret was deleted.
   */
  val secret: ValueT?
    get() = state?.value

  /**
   * Suspends until the secret value can be read.
   *
   * @throws KeychainSecretException if loading failed or the secret was deleted.
   */
  suspend fun awaitSecret(): ValueT = waitForNotNull { secret }

  /**
   * Marks the secret as deleted and stops interested readers from waiting for it.
   *
   * @param message message of the exception thrown when the secret is read.
   * @param cause optional underlying failure.
   */
  context(_: ChangeScope)
  /**
   * With deleted = true, later reads of secret throw with a "Secret was deleted" message instead
   * of yielding null, which also ends waiting in awaitSecret.
   */
  fun clearSecret(message: String, cause: Throwable? = null) {
    setState(KeychainSecretState.Failure(message, cause, deleted = true))
  }

  /**
   * Sets the secret value.
   */
  context(_: ChangeScope)
  fun setSecret(value: ValueT) {
    setState(KeychainSecretState.Value(value))
  }

  context(_: ChangeScope)
  /**
   * Same as clearSecret but with deleted = false, so reads throw the message unchanged. A later
   * setSecret replaces the failure.
   */
  internal fun setFailure(message: String, cause: Throwable?) {
    setState(KeychainSecretState.Failure(message, cause, deleted = false))
  }

  context(_: ChangeScope)
  private fun setState(state: KeychainSecretState<ValueT>) {
    set(stateAttr, state)
  }

  /**
   * Lists only the identifiers, because reading secret here would throw for failure states and
   * would put the value in the text.
   */
  override fun toString(): String = "${javaClass.simpleName}(serviceId=$serviceId, accountId=$accountId)"
}
