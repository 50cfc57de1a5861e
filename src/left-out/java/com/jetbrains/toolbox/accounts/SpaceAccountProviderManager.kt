/*
 * Builds Space account providers from an instance config. Every provider it creates shares the
 * same keychain, download manager and OS integration manager. Each provider gets its own OAuth
 * client, whose token and authorize endpoints are the instance URL with fixed paths appended.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.CachedValue
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.oauth.client.SpaceOAuth2Client
import com.jetbrains.toolbox.accounts.oauth.space.SpaceAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceConfig

class SpaceAccountProviderManager(
    private val keychain: Keychain,
    private val downloadManager: DownloadManager,
    private val osIntegrationManager: OSIntegrationManager
) : AccountProviderManager<SpaceAccountProviderImpl, SpaceInstanceConfig> {

    override fun createProvider(config: SpaceInstanceConfig): SpaceAccountProviderImpl {
        // The endpoints come from plain string concatenation, so an instance URL U gives
        // U/oauth/token and U/oauth/authorize.
        val api =
            CachedValue { SpaceOAuth2Client("space-toolbox-plugin", config.instanceUrl.plus("/oauth/token"), securityCodeProvider = SecurityCodeProvider(), authUrl = config.instanceUrl.plus("/oauth/authorize"))}
        return SpaceAccountProviderImpl(downloadManager, config, api, keychain, osIntegrationManager)
    }
}
