/*
 * Logs in through the daemon authentication API with the given force flag, then passes the
 * returned account and the state to setAccount.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import com.jetbrains.app.daemon.endpoints.authn.client.DaemonAuthNApi
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNAccount

internal suspend fun loginAccount(authNApi: DaemonAuthNApi, force: Boolean, accountState: MutableState<AuthNAccount>) {
    val account = authNApi.login(force)
    setAccount(accountState, account)
}
