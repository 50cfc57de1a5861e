/*
 * Checks when an overriding auth manager replaces the user's own token with an authorization from
 * the organisation's machine config. Each config goes through the factory's toConfigData and
 * fromConfigData before use, so the override and expiry must survive that round trip. The wrapped
 * manager always finds a user token. With no config, or with a config that has no override, that
 * token comes through. An unexpired override gives the organisation's header, and an expired one
 * gives NotFound rather than falling back to the user.
 */
package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toPath
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours

class OrganisationConfigAuthTest {
    /**
     * Only the override and its expiry vary between calls; the server URL, company name, extra
     * header and empty trust store are the same every time.
     */
    private fun config(auth: String?, expiresAt: kotlin.time.Instant?): TbeMachineConfig =
        TbeMachineConfigFactory.fromConfigData(
            TbeMachineConfigFactory.toConfigData(object : TbeMachineConfig {
                override val tbeServerUrl = "https://tbe.local"
                override val companyName = "Org"
                override val companyLogoUrl: String? = null
                override val overriddenAuthorization = auth
                override val expiresAt = expiresAt
                override val httpsTrustStore = emptyList<java.security.cert.X509Certificate>()
                override val browserUrl: String? = null
                override val additionalHeaders = mapOf("X-Org" to "1")
                override val ideAnalytics = null
                override val organizationSignatureManifest: String? = null
            })
        )

    private val account = SpaceAccount("A", "B", "ab", "Org", null, "https://space.local", null, null)

    /**
     * Every get answers the user's bearer header, so any other header in a result must have come
     * from the override.
     */
    private val wrapped = object : AuthManager<SpaceAccount, SecureAccountToken> {
        override val refreshFlow = MutableSharedFlow<Pair<String, String>>()
        override suspend fun get(account: SpaceAccount) = LookupResult.Found(AuthToken("Bearer user", null))
        override suspend fun refreshAndGet(account: SpaceAccount, previous: AuthToken?) = get(account)
        override suspend fun store(accountId: String, token: SecureAccountToken) {}
        override suspend fun cache(accountId: String, authorization: AuthToken) {}
        override suspend fun remove(accountId: String) {}
    }

    private fun header(machineConfig: TbeMachineConfig?): LookupResult<AuthToken> = runBlocking {
        // A null machine config gives a state holding null; the flag and path given to
        // EnterpriseConfig are the same in every case.
        val state = MutableStateFlow(machineConfig?.let { EnterpriseConfig(it, false, "/c".toPath()) })
        @Suppress("OPT_IN_USAGE")
        OverriddenAuthManager(state, wrapped, GlobalScope).get(account)
    }

    @Test
    fun `the organisation authorization is used until it expires`() {
        assertEquals("Bearer user", (header(null) as LookupResult.Found).value.header)
        assertEquals("Bearer user", (header(config(null, null)) as LookupResult.Found).value.header)
        val valid = header(config("Bearer org", Clock.System.now() + 1.hours))
        assertEquals("Bearer org", (valid as LookupResult.Found).value.header)
        // An override whose expiry lies an hour in the past yields NotFound, not the wrapped user
        // token.
        assertIs<LookupResult.NotFound>(header(config("Bearer org", Clock.System.now() - 1.hours)))
    }
}
