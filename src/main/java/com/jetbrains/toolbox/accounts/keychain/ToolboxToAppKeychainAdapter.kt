/*
 * Lets code written for the app-level Keychain use the toolbox Keychain, prefixing service names
 * and mapping nullable-string reads to LookupResult.
 */
package com.jetbrains.toolbox.accounts.keychain

import com.jetbrains.app.keychain.Keychain
import com.jetbrains.app.keychain.LookupResult

/**
 * Adapter: wraps the toolbox Keychain to appear
 * as the app-level Keychain.
 */
class ToolboxToAppKeychainAdapter(
    private val delegate: com.jetbrains.toolbox.Keychain,
) : Keychain {

    override suspend fun read(service: String, key: String): LookupResult<String> {
        // The toolbox call takes the key before the service.
        return delegate.fetchFromKeychain(key, service = keychainService(service)).toLookupResult()
    }

    override suspend fun write(service: String, key: String, secret: String) {
        delegate.writeToKeychain(key, secret, service = keychainService(service))
    }

    /**
     * For example, "sync" becomes "Toolbox: sync", and an empty service becomes plain "Toolbox".
     */
    private fun keychainService(service: String): String =
        if (service.isEmpty()) "Toolbox" else "Toolbox: $service"
}
