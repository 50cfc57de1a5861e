package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.jba.parseOIDCToken
import com.jetbrains.toolbox.gateway.remote.JBAccountData
import org.tinylog.kotlin.Logger

/** The password sign-in a test asks for, and the scopes the token should carry. */
data class AuthRequest(
  val email: String,
  val password: String,
  val scope: List<String> = listOf("offline_access", "openid", "r_assets", "r_ide_auth"),
)

/** One attempt of the PKCE authorization-code flow. */
data class AuthContext(
  val codeVerifier: String,
  val codeChallenge: String,
  val state: String,
  val clientId: String,
  val scope: List<String>,
)

/** Signs a test user in with a password and gives the account and its token as the program's own sign-in would keep them. */
object AccountProvider {
  fun provideAccount(
    email: String,
    password: String,
    login: String,
    subscriptionState: String,
  ): JBAccountData {
    Logger.info("Signing in test account $login (subscription state: $subscriptionState)")
    val token = TestAuthenticationService().fetchToken(AuthRequest(email, password))
    val claims = token.idToken.parseOIDCToken()
    val account = JetBrainsAccount(
      id = claims.accountId ?: claims.sub,
      fullName = claims.fullName ?: "",
      login = claims.jbaLogin ?: login,
      email = claims.email ?: email,
      linkedEmails = claims.linkedEmails ?: listOf(),
      refreshExpiresIn = token.token.refreshExpiresIn,
    )
    return JBAccountData(account, token.toAuthToken())
  }
}
