/*
 * Stores each account's token in the keychain and hands it out as an AuthToken, refreshing it once
 * it has expired. get decodes the stored token through read and calls refreshAndGet when expiresAt
 * has passed. refreshAndGet holds refreshLock, reads the stored token again, asks tokenRefresher
 * for a new one, saves it with store and then announces it on refreshFlow. Keychain reads and
 * writes run on Dispatchers.IO.
 */
package com.jetbrains.toolbox.accounts.keychain

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.oauth.TokenRefresher
import com.jetbrains.toolbox.common.jsonx
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import org.tinylog.kotlin.Logger

/**
 * Keeps each account's token as JSON in the keychain, under the service "Toolbox: <name>" and the account id,
 * and refreshes it through [tokenRefresher].
 */
class KeychainAuthManager<A : Account, SAT : SecureAccountToken>(
    private val name: String,
    private val keychain: Keychain,
    private val tokenRefresher: TokenRefresher<A, SAT>,
    private val secureTokenSerializer: KSerializer<SAT>,
    private val clock: Clock,
) : AuthManager<A, SAT> {
    private val service = "Toolbox: $name"
    private val refreshLock = Mutex()
    /**
     * The 16 extra slots let emit go on without suspending while subscribers lag; with no
     * subscriber at all, an emitted pair is simply dropped.
     */
    private val _refreshFlow = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 16)
    override val refreshFlow: SharedFlow<Pair<String, String>> = _refreshFlow.asSharedFlow()

    /**
     * A stored value that fails to decode becomes NotFound, like a missing token, while a keychain
     * failure stays Unavailable with the keychain's own message.
     */
    private suspend fun read(accountId: String): LookupResult<SAT> = withContext(Dispatchers.IO) {
        when (val stored = keychain.fetchFromKeychain(accountId, service = service).toLookupResult()) {
            is LookupResult.Found -> try {
                LookupResult.Found(jsonx.decodeFromString(secureTokenSerializer, stored.value))
            } catch (e: Exception) {
                Logger.warn(e) { "$name token of '$accountId' cannot be read" }
                LookupResult.NotFound("malformed token")
            }
            is LookupResult.NotFound -> LookupResult.NotFound("no $name token for '$accountId'")
            is LookupResult.Unavailable -> LookupResult.Unavailable(stored.message)
        }
    }

    override suspend fun get(account: A): LookupResult<AuthToken> = when (val token = read(account.id)) {
        is LookupResult.Found -> {
            val auth = token.value.toAuthToken()
            // A token without expiresAt is never treated as expired; one that expired at 10:00,
            // read at 10:01, is refreshed with itself as previous.
            if (auth.expiresAt != null && auth.expiresAt < clock.now()) refreshAndGet(account, auth) else LookupResult.Found(auth)
        }
        is LookupResult.NotFound -> LookupResult.NotFound(token.message)
        is LookupResult.Unavailable -> LookupResult.Unavailable(token.message)
    }

    override suspend fun refreshAndGet(account: A, previous: AuthToken?): LookupResult<AuthToken> = refreshLock.withLock {
        val current = when (val token = read(account.id)) {
            is LookupResult.Found -> token.value
            is LookupResult.NotFound -> return LookupResult.NotFound(token.message)
            is LookupResult.Unavailable -> return LookupResult.Unavailable(token.message)
        }
        // Another caller may have refreshed while this one waited for the lock.
        val currentAuth = current.toAuthToken()
        // When the stored header differs from the caller's, another caller has already refreshed
        // it, so it is returned without a request; a null previous always leads to a refresh.
        if (previous != null && currentAuth.header != previous.header) return LookupResult.Found(currentAuth)
        when (val refreshed = tokenRefresher.refresh(account, current)) {
            is LookupResult.Found -> {
                // The new token is written before it is announced, so if the write throws, nothing
                // is emitted.
                store(account.id, refreshed.value)
                val auth = refreshed.value.toAuthToken()
                _refreshFlow.emit(account.id to refreshed.value.refreshedAuth())
                LookupResult.Found(auth)
            }
            is LookupResult.NotFound -> LookupResult.NotFound(refreshed.message)
            is LookupResult.Unavailable -> LookupResult.Unavailable(refreshed.message)
        }
    }

    override suspend fun store(accountId: String, token: SAT) = withContext(Dispatchers.IO) {
        keychain.writeToKeychain(accountId, jsonx.encodeToString(secureTokenSerializer, token), service = service)
    }

    // A token handed in from outside has no refresh token, so only the cache in front of this manager keeps it.
    override suspend fun cache(accountId: String, authorization: AuthToken) = Unit

    override suspend fun remove(accountId: String) = withContext(Dispatchers.IO) {
        keychain.writeToKeychain(accountId, "", service = service)
    }
}
