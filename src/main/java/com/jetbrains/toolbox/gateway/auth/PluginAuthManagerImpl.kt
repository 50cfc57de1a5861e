package com.jetbrains.toolbox.gateway.auth

import com.jetbrains.toolbox.accounts.PluginAccountWrapper
import com.jetbrains.toolbox.accounts.PluginSecureToken
import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.AccountWithStatus
import com.jetbrains.toolbox.api.core.auth.AuthEvent

/**
 * Only login and logout map to a plugin event. Rejected, malformed-token and
 * extra-accounts-removed events map to null.
 */
internal fun com.jetbrains.toolbox.accounts.AuthEvent.toPluginAuthEvent(): AuthEvent? {
    return when (this) {
        is com.jetbrains.toolbox.accounts.AuthEvent.LoggedIn -> AuthEvent(account.id, AuthEvent.Type.LOGIN)
        is com.jetbrains.toolbox.accounts.AuthEvent.LoggedOut -> AuthEvent(account.id, AuthEvent.Type.LOGOUT)
        is com.jetbrains.toolbox.accounts.AuthEvent.Rejected -> null
        is com.jetbrains.toolbox.accounts.AuthEvent.MalformedToken -> null
        is com.jetbrains.toolbox.accounts.AuthEvent.ExtraAccountsRemoved -> null
    }
}

/**
 * Keeps the wrapper's expired flag beside the plugin account.
 */
internal fun <A : Account> PluginAccountWrapper<A>.toAccountWithStatus(): AccountWithStatus<A> {
    return AccountWithStatus(
        javaPluginAccount,
        expired,
    )
}

/**
 * The plugin receives only the authorization header value.
 */
internal fun PluginSecureToken.toExternal(): PluginTokenWrapper {
    return PluginTokenWrapper(authorizationHeader)
}

/**
 * The plugin receives the login request without the program's own fields (redirect, manual, request id).
 */
internal fun com.jetbrains.toolbox.accounts.AuthConfiguration.toExternal(): com.jetbrains.toolbox.api.core.auth.AuthConfiguration {
    return com.jetbrains.toolbox.api.core.auth.AuthConfiguration(
        authParams, tokenParams, authUrl, tokenUrl, baseUrl, authorization,
        codeChallengeParamName, codeChallengeMethod, verifierParamName,
    )
}
