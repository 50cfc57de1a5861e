/*
 * Resolves an auth token for an Authenticator according to its source string. A JetBrains account
 * source needs an id_token and the active JetBrains account, while an enterprise source needs an
 * access_token and takes the first listed enterprise account. getToken wraps the lookup: it logs
 * any failure and returns null, but lets coroutine cancellation propagate. getAuthHeaderIfRequired
 * lets failures throw and returns the token's header.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

/**
 * Any source other than the two handled strings throws, and so does a tokenType that doesn't match
 * its source.
 */
private suspend fun Authenticator.getTokenOrThrow(
  accountManager: AccountManager,
): AuthToken {
  return when (source) {
    "jetbrains_account" -> {
      check(tokenType == "id_token") {
        "Unsupported tokenType $tokenType"
      }
      val account =
        accountManager.jba.activeAccount.value ?: throw RuntimeException("No active JetBrains account")
      return accountManager.jba.getAuth(account.id)
    }

    "enterprise" -> {
      check(tokenType == "access_token") {
        "Unsupported tokenType $tokenType"
      }
      val tbe = accountManager.enterprise
      val accounts = tbe.accounts.value
      // Having several enterprise accounts is only logged, and the first one is still used.
      if (accounts.size > 1) {
        Logger.error(
          "More than 1 enterprise account detected! " + accounts.joinToString {
            "Name: ${it.fullName} Email: ${it.email} Server: ${it.tbeServerUrl}"
          }
        )
      }
      val account = accounts.firstOrNull() ?: throw RuntimeException("No active account")
      return tbe.getAuth(account.id)
    }

    else -> throw RuntimeException("Unexpected Authenticator: $this")
  }
}

/**
 * Returns null for any failure, including a missing account or an unsupported source.
 */
suspend fun Authenticator.getToken(accountManager: AccountManager): AuthToken? =
  try {
    getTokenOrThrow(accountManager)
  } catch (t: Throwable) {
    // Propagate cancellation instead of swallowing it as a token failure
    coroutineContext.ensureActive()
    Logger.warn(t, "Failed to get token for $this")
    null
  }

suspend fun Authenticator.getAuthHeaderIfRequired(accountManager: AccountManager): String? =
  getTokenOrThrow(accountManager).header
