package com.jetbrains.toolbox.accounts

import com.jetbrains.app.keychain.LookupResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the last authorization header of each account in memory in front of another [AuthManager].
 * With [forceUseKeychain] every read still goes to the wrapped manager and the cache only answers while it is
 * unavailable; otherwise a cached header that has not expired is returned without asking it.
 */
class CachingAuthManager<A : Account, SAT : SecureAccountToken>(
    private val authManager: AuthManager<A, SAT>,
    private val forceUseKeychain: Boolean,
    @Suppress("unused") coroutineScope: CoroutineScope,
) : AuthManager<A, SAT> {
    private val cached = ConcurrentHashMap<String, AuthToken>()

    override val refreshFlow: SharedFlow<Pair<String, String>> = authManager.refreshFlow

    override suspend fun get(account: A): LookupResult<AuthToken> {
        val hit = cached[account.id]
        if (!forceUseKeychain && hit != null && !hit.isExpired()) return LookupResult.Found(hit)
        return when (val result = authManager.get(account)) {
            is LookupResult.Found -> result.also { cached[account.id] = it.value }
            is LookupResult.NotFound -> result.also { cached.remove(account.id) }
            is LookupResult.Unavailable -> hit?.let { LookupResult.Found(it) } ?: result
        }
    }

    override suspend fun refreshAndGet(account: A, previous: AuthToken?): LookupResult<AuthToken> =
        authManager.refreshAndGet(account, previous).also { result ->
            when (result) {
                is LookupResult.Found -> cached[account.id] = result.value
                is LookupResult.NotFound -> cached.remove(account.id)
                is LookupResult.Unavailable -> Unit
            }
        }

    override suspend fun store(accountId: String, token: SAT) {
        authManager.store(accountId, token)
        cached[accountId] = token.toAuthToken()
    }

    override suspend fun cache(accountId: String, authorization: AuthToken) {
        cached[accountId] = authorization
    }

    override suspend fun remove(accountId: String) {
        cached.remove(accountId)
        authManager.remove(accountId)
    }

    private fun AuthToken.isExpired() = expiresAt?.let { it < kotlinx.datetime.Clock.System.now() } ?: false
}
