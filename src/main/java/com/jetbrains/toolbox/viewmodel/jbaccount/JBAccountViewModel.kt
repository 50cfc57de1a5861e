package com.jetbrains.toolbox.viewmodel.jbaccount

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * The JetBrains account page: who is signed in, and where the licences are managed.
 */
interface JBAccountViewModel {
    val state: StateFlow<JBAccountViewState>
}

data class JBAccountViewState(val account: SettingsViewState.JetBrainsAccount, val licenseUrl: String)

/**
 * Follows the active JetBrains account (JBAccountStateCollector turns it into the page state).
 */
class JBAccountViewModelImpl(accountManager: AccountManager, coroutineScope: CoroutineScope) : JBAccountViewModel {
    override val state: StateFlow<JBAccountViewState> = object : Flow<JBAccountViewState> {
        override suspend fun collect(collector: FlowCollector<JBAccountViewState>) {
            accountManager.jba.activeAccount.collect(JBAccountStateCollector(collector))
        }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, JBAccountViewState(SettingsViewState.JetBrainsAccount.LoggedOut, ""))
}
