/*
 * Gives each plugin a blocking and a suspending secret store, both backed by one shared
 * `Keychain`. Every key is rewritten as the plugin id, the key and a salt derived from the plugin
 * id, so plugins' entries are namespaced apart. Clearing writes an empty string instead of
 * deleting. Reads turn an empty stored value back into null, so a cleared key reads as absent.
 * Empty keys and values are rejected with `IllegalArgumentException`.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.api.core.PluginSecretStore
import com.jetbrains.toolbox.api.core.PluginSecretStoreSuspending
import com.jetbrains.toolbox.common.extensions.getNullIfEmpty
import com.jetbrains.toolbox.common.security.sha256base64
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class PluginSecretStoreProviderImpl(private val keychain: Keychain) : PluginSecretStoreProvider {
  class PluginSecretStoreImpl(private val keychain: Keychain,
                              private val pluginId: String) : PluginSecretStore {
    private val salt = pluginId.sha256base64() // per-plugin salt appended to every keychain key

    override fun get(key: String): String? {
      require(key.isNotEmpty()) { "'key' in 'PluginSecretStore.get' can't be empty" }
      return keychain.fetchFromKeychain(effectiveKey(key))?.getNullIfEmpty()
    }

    override fun set(key: String, value: String) {
      require(key.isNotEmpty()) { "'key' in 'PluginSecretStore.set' can't be empty" }
      // Empty values are refused because `clear` stores an empty string as its marker; allowing
      // them would make a stored secret indistinguishable from a cleared one.
      require(value.isNotEmpty()) { "'value' in 'PluginSecretStore.set' can't be empty" }
      keychain.writeToKeychain(effectiveKey(key), value)
    }

    override fun clear(key: String) {
      require(key.isNotEmpty()) { "'key' in 'PluginSecretStore.clear' can't be empty" }
      // Overwrites the entry rather than removing it; `get` then reports it as null.
      keychain.writeToKeychain(effectiveKey(key), "")
    }

    private fun effectiveKey(key: String): String {
      // For example, plugin "p" and key "token" map to "p-token-" followed by the salt.
      return "${pluginId}-${key}-$salt"
    }
  }

  /**
   * Uses the same key scheme as `PluginSecretStoreImpl`, so both forms read and write the same
   * keychain entries for a given plugin id.
   */
  class PluginSecretStoreSuspendingImpl(private val keychain: Keychain,
                                        private val pluginId: String) : PluginSecretStoreSuspending {
    private val salt = pluginId.sha256base64() // per-plugin salt appended to every keychain key

    override suspend fun get(key: String): String? {
      require(key.isNotEmpty()) { "'key' in 'PluginSecretStore.get' can't be empty" }
      val res = keychain.fetchFromKeychain(effectiveKey(key))
      // A missing or cleared entry yields null.
      return res?.getNullIfEmpty()
    }

    override suspend fun set(key: String, value: String) {
      require(key.isNotEmpty()) { "'key' in 'PluginSecretStore.set' can't be empty" }
      require(value.isNotEmpty()) { "'value' in 'PluginSecretStore.set' can't be empty" }
      keychain.writeToKeychain(effectiveKey(key), value)
    }

    override suspend fun clear(key: String) {
      require(key.isNotEmpty()) { "'key' in 'PluginSecretStore.clear' can't be empty" }
      keychain.writeToKeychain(effectiveKey(key), "")
    }

    private fun effectiveKey(key: String): String {
      return "${pluginId}-${key}-$salt"
    }
  }

  @Suppress("OVERRIDE_DEPRECATION")
  override fun forPlugin(id: String): PluginSecretStore {
    return PluginSecretStoreImpl(keychain, id)
  }

  override fun forPluginSuspending(id: String): PluginSecretStoreSuspending {
    return PluginSecretStoreSuspendingImpl(keychain, id)
  }
}
