package com.jetbrains.toolbox.platform.keychain

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.set
import fleet.kernel.waitForNotNull

/**
 * Base class for secrets that are stored in the platform keychain.
 *
 * @param V The type of the secret value.
 */
abstract class KeychainSecret<V : Any>(
  override val eid: Int,
  private val et: KeychainSecretEntityType<out KeychainSecret<V>, V>,
) : Entity {
  /**
   * The casts only narrow the entity type argument. Each attribute still comes from `et`, so reads
   * and writes use the attributes declared by the concrete entity type.
   */
  @Suppress("UNCHECKED_CAST")
  protected val serviceIdAttr: Attributes<KeychainSecret<V>>.Required<String>
    get() = et.serviceIdAttr as Attributes<KeychainSecret<V>>.Required<String>

  @Suppress("UNCHECKED_CAST")
  protected val accountAttr: Attributes<KeychainSecret<V>>.Required<String>
    get() = et.accountIdAttr as Attributes<KeychainSecret<V>>.Required<String>

  @Suppress("UNCHECKED_CAST")
  private val stateAttr: Attributes<KeychainSecret<V>>.Optional<KeychainSecretState<V>>
    get() = et.stateAttr as Attributes<KeychainSecret<V>>.Optional<KeychainSecretState<V>>

  val serviceId: String by serviceIdAttr
  val accountId: String by accountAttr
  /**
   * Backed by a transient attribute, unlike the durable `serviceId` and `accountId`. It stays null
   * until it is set.
   */
  internal val state: KeychainSecretState<V>? by stateAttr

  /**
   * The secret value, or `null` if no value is currently set.
   */
  val secret: V?
    get() = state?.value


  /**
   * Suspends while `secret` is null, including while no state has been set.
   */
  suspend fun awaitSecret(): V =
    waitForNotNull { secret }

  /**
   * Clears the secret and sets an error message indicating the failure.
   *
   * @param message an error message describing the failure
   * @param cause an optional [Throwable] that caused the failure
   */
  context(_: ChangeScope)
  fun clearSecret(message: String, cause: Throwable? = null) {
    // The `true` flag is the only thing that sets this state apart from `setFailure`. Both replace
    // any stored value.
    setState(KeychainSecretState.Failure(message, cause, true))
  }

  /**
   * Sets the secret value, making it available for use.
   *
   * This will cause any blocked workflows to resume.
   */
  context(_: ChangeScope)
  fun setSecret(value: V) {
    setState(KeychainSecretState.Value(value))
  }

  /**
   * Sets an error state indicating that the secret could not be retrieved or saved.
   */
  context(_: ChangeScope)
  /**
   * Passes `false` where `clearSecret` passes `true`.
   */
  internal fun setFailure(message: String, cause: Throwable?) {
    setState(KeychainSecretState.Failure(message, cause, false))
  }

  context(_: ChangeScope)
  private fun setState(state: KeychainSecretState<V>) {
    this@KeychainSecret[stateAttr] = state
  }

  override fun toString(): String =
    "${javaClass.simpleName}(serviceId=$serviceId, accountId=$accountId)"
}
