/*
 * Wraps another AuthManager so that an organisation-wide authorization from the enterprise
 * configuration replaces every account's own token. get and refreshAndGet first ask overridden(),
 * which reads the configuration's current value on each call, and turn to the wrapped manager only
 * when it returns null. store, cache and remove are delegated, so they still change the wrapped
 * manager's tokens while an override is in force.
 */
package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * When the organisation configuration carries its own authorization, every account uses it, until the
 * configuration's expiry date; after that no header is given and a new configuration is needed. Otherwise the
 * wrapped manager answers.
 */
class OverriddenAuthManager<A : Account, SAT : SecureAccountToken>(
    private val config: StateFlow<EnterpriseConfig?>,
    private val authManager: AuthManager<A, SAT>,
    @Suppress("unused") private val scope: CoroutineScope,
) : AuthManager<A, SAT> by authManager {
    override val refreshFlow: SharedFlow<Pair<String, String>> get() = authManager.refreshFlow

    /**
     * A null result means that no override applies: there is no configuration, no machine config
     * or no overridden authorization. An expired override gives NotFound instead of null, so the
     * wrapped manager's tokens are not used in its place.
     */
    private fun overridden(): LookupResult<AuthToken>? {
        val machineConfig = config.value?.machineConfig ?: return null
        val header = machineConfig.overriddenAuthorization ?: return null
        // Rebuilds the expiry as a kotlinx Instant from its epoch milliseconds, which drops
        // anything smaller than a millisecond.
        val expiresAt = machineConfig.expiresAt?.let { Instant.fromEpochMilliseconds(it.toEpochMilliseconds()) }
        // An expiry equal to the current time already counts as expired.
        if (expiresAt != null && expiresAt <= Clock.System.now()) {
            return LookupResult.NotFound("the organisation's authorization expired at $expiresAt")
        }
        return LookupResult.Found(AuthToken(header, expiresAt))
    }

    override suspend fun get(account: A): LookupResult<AuthToken> = overridden() ?: authManager.get(account)

    /**
     * A refresh under an override returns the same fixed header and never calls the wrapped
     * manager, so that manager's refreshFlow emits nothing for it.
     */
    override suspend fun refreshAndGet(account: A, previous: AuthToken?): LookupResult<AuthToken> =
        overridden() ?: authManager.refreshAndGet(account, previous)
}
