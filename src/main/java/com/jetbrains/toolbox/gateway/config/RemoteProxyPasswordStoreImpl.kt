/*
 * Reads and writes one dev environment's remote proxy password through a keychain property
 * delegate, with a separate key for each provider and environment.
 */
package com.jetbrains.toolbox.gateway.config

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.prop

import com.jetbrains.toolbox.gateway.config.RemoteProxyPasswordStore

class RemoteProxyPasswordStoreImpl(
    keychain: Keychain,
    devEnvironmentId: DevEnvironmentId,
) : RemoteProxyPasswordStore {

    companion object {
        private const val KEYCHAIN_PREFIX = "REMOTE_PROXY_PASSWORD"
    }

    /**
     * The key joins the prefix, provider id and environment id with underscores, so provider "p"
     * and environment "e" give REMOTE_PROXY_PASSWORD_p_e.
     */
    override var proxyPassword: String by keychain.prop(
        "${KEYCHAIN_PREFIX}_${devEnvironmentId.providerId}_${devEnvironmentId.environmentId}"
    )
}
