/*
 * Declares the factory that builds an account provider from a configuration value.
 */
package com.jetbrains.toolbox.accounts

interface AccountProviderManager<AP : AccountProvider<out Account>, C> {
    public fun createProvider(config: C): AP
}
