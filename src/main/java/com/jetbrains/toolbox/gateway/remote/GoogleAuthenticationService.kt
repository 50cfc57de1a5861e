package com.jetbrains.toolbox.gateway.remote

import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.GoogleAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc
import kotlinx.serialization.Serializable

/** The Google account and its current token, as sent to an environment's agent. */
@Serializable
data class GoogleAccountData(val account: GoogleAccount, val authorization: AuthToken)

/** The agent's side of the Google sign-in: it receives credentials and asks for refreshed ones by account id. */
@Rpc
interface GoogleAuthenticationService {
  fun tokenRefreshRequests(): Flow<String>

  suspend fun handleCredentials(data: GoogleAccountData)
}

/** The JetBrains Account and its current token, as sent to an environment's agent. */
@Serializable
data class JBAccountData(val account: JetBrainsAccount, val authorization: AuthToken)

/** The agent's side of the JetBrains Account sign-in, as for Google. */
@Rpc
interface JBAuthenticationService {
  fun tokenRefreshRequests(): Flow<String>

  suspend fun handleCredentials(data: JBAccountData)
}

/** The organisation account, its token and the organisation server, as sent to an environment's agent. */
@Serializable
data class EnterpriseAccountData(val account: ToolboxEnterpriseAccount, val authorization: AuthToken)

/** The agent's side of the organisation sign-in. */
@Rpc
interface EnterpriseAuthenticationService {
  suspend fun handleCredentials(data: EnterpriseAccountData)
}
