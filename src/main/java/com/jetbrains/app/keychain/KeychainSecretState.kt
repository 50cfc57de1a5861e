/*
 * Holds either a secret value or a failure whose value getter always throws
 * KeychainSecretException.
 */
package com.jetbrains.app.keychain

internal sealed interface KeychainSecretState<T> {
  val value: T

  class Failure<T>(private val message: String, private val cause: Throwable?, val deleted: Boolean) : KeychainSecretState<T> {
    override val value: Nothing
      get() {
        // A deleted failure adds "Secret was deleted: " before the message; any other failure
        // throws the message unchanged.
        if (deleted) {
          throw KeychainSecretException("Secret was deleted: $message", cause)
        }
        throw KeychainSecretException(message, cause)
      }
  }

  class Value<T : Any>(override val value: T) : KeychainSecretState<T>
}
