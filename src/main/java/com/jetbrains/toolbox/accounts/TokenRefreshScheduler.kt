package com.jetbrains.toolbox.accounts

import com.jetbrains.app.keychain.LookupResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.minutes

/**
 * Refreshes each account's token of [provider] shortly before it expires, so requests seldom meet a 401. It
 * looks once a minute; an account whose refresh is refused is left to the interceptor, which expires it.
 */
class TokenRefreshScheduler<A : Account>(
    private val provider: AccountProvider<A>,
    private val authManager: AuthManager<A, *>,
    private val clock: Clock,
    scope: CoroutineScope,
) {
    private val margin = 5.minutes

    init {
        scope.launch {
            while (isActive) {
                provider.accounts.value.filterNot { it.expired }.forEach { refreshIfDue(it) }
                delay(1.minutes)
            }
        }
    }

    private suspend fun refreshIfDue(account: A) {
        try {
            val token = (authManager.get(account) as? LookupResult.Found)?.value ?: return
            val expiresAt = token.expiresAt ?: return
            if (expiresAt - clock.now() <= margin) authManager.refreshAndGet(account, token)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.warn(e) { "Scheduled token refresh of ${provider.displayName} failed" }
        }
    }
}
