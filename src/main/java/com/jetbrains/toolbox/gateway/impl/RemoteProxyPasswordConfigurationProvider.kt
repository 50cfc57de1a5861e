/*
 * Pushes the proxy password kept in the keychain for one dev environment to that environment's
 * agent over RPC, as one step of configuring the remote Toolbox.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.config.RemoteProxyPasswordStoreImpl
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationProvider
import kotlinx.rpc.RpcClient
import kotlinx.rpc.withService

class RemoteProxyPasswordConfigurationProvider(private val keychain: Keychain) :
  RemoteToolboxConfigurationProvider {
  override suspend fun configure(rpc: RpcClient, devEnvironment: DevEnvironment) {
    val service = rpc.withService<SettingsService>()
    // The store is built on each call from the keychain and this environment's id.
    val proxyPasswordStore = RemoteProxyPasswordStoreImpl(keychain, devEnvironment.id)
    service.setProxyPassword(proxyPasswordStore.proxyPassword)
  }
}
