/*
 * Listens to the authentication events of all account providers and turns each one into a log line
 * or a message for the user. The init block starts one coroutine in the given scope that merges
 * every provider's authEvent flow and collects it until that scope is cancelled. Sign-ins and
 * sign-outs only reach the log. A refused login, an unreadable IDE token and removed extra
 * accounts each show a message, translated in the language chosen when it is shown.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.i18n.I18nManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/** Logs sign-ins and sign-outs of every provider and tells the user about the ones that failed. */
class AccountStatsAndNotifications(
    accountManager: AccountManager,
    private val notifications: Notifications,
    private val i18nManager: I18nManager,
    coroutineScope: CoroutineScope,
) {
    // The translation of the language chosen now, so a message follows a later change of language.
    private val i18n get() = i18nManager.state.value

    init {
        coroutineScope.launch {
            // The provider list is read once, when the coroutine starts, so a provider added to
            // accountManager.providers later is not listened to. The handler takes events one at a
            // time, in the order the merged flows emit them.
            accountManager.providers.value.map { it.authEvent }.merge().collect { event ->
                when (event) {
                    is AuthEvent.LoggedIn -> Logger.info("Signed in to ${event.provider.displayName} as ${event.account.id}")
                    is AuthEvent.LoggedOut -> Logger.info("Signed out of ${event.provider.displayName}: ${event.account.id}")
                    is AuthEvent.Rejected -> notifications.showErrorMessage(
                        i18n.tr("Signing in to {{provider}} failed: {{reason}}", "provider" to event.provider.displayName, "reason" to event.message)
                    )
                    is AuthEvent.MalformedToken -> notifications.showErrorMessage(
                        i18n.tr("The sign-in token from the IDE could not be read")
                    )
                    is AuthEvent.ExtraAccountsRemoved -> notifications.showInfoMessage(
                        i18n.tr("Only one {{provider}} can be signed in; the others were signed out", "provider" to event.provider.displayName)
                    )
                }
            }
        }
    }
}
