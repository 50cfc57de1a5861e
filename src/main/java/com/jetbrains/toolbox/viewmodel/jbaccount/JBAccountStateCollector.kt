/*
 * Turns each value of an account flow into an account view state and passes it downstream with a
 * fixed licence-management link, so a null value becomes the logged-out state.
 */
package com.jetbrains.toolbox.viewmodel.jbaccount

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.flow.FlowCollector

internal class JBAccountStateCollector<T>(private val downstream: FlowCollector<JBAccountViewState>) : FlowCollector<T> {
    private companion object {
        private const val MANAGE_LICENSES_LINK = "https://account.jetbrains.com/licenses"
    }

    /**
     * Upstream values must be accounts or null, because any other type throws a ClassCastException
     * at this cast.
     */
    override suspend fun emit(value: T) {
        downstream.emit(JBAccountViewState(
            getAccountState(value as JetBrainsAccount?),
            MANAGE_LICENSES_LINK,
        ))
    }

    private fun getAccountState(account: JetBrainsAccount?): SettingsViewState.JetBrainsAccount {
        if (account == null) {
            return SettingsViewState.JetBrainsAccount.LoggedOut
        }
        val username = account.email
        // Accounts without a full name are shown by their e-mail address
        val displayName = account.fullName.ifEmpty { username }.trim()
        // The last text field holds the primary e-mail, then the linked e-mails, one per line.
        return SettingsViewState.JetBrainsAccount.LoggedIn(account.id, displayName, account.email, (listOf(account.email) + account.linkedEmails).joinToString("\n"), account.isInternal)
    }
}
