/*
 * Derives the Patronus sign-in state from the first account of the first Space account provider.
 * Each new state is written into PatronusStateEntity for as long as the scope lives.
 */
package com.jetbrains.toolbox.patronus.ui

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.patronus.PatronusAuthState
import com.jetbrains.toolbox.patronus.entity.PatronusStateEntity
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** Keeps the Patronus sign-in state in step with the Space accounts. */
@OptIn(ExperimentalCoroutinesApi::class)
class PatronusUiInitializer(scope: CoroutineScope, accountManager: AccountManager) {
    init {
        scope.launch {
            // flatMapLatest stops following the accounts of a replaced provider. With no Space
            // provider, the flow emits one empty list, which gives NoAuth.
            accountManager.providers
                .map { providers -> providers.filterIsInstance<SpaceAccountProvider>().firstOrNull() }
                .flatMapLatest { it?.accounts ?: flowOf(emptyList()) }
                .map { accounts ->
                    val account = accounts.firstOrNull()
                    // Only the first account counts, so an expired first account gives AuthExpired
                    // even if a later account is valid.
                    when {
                        account == null -> PatronusAuthState.NoAuth
                        account.expired -> PatronusAuthState.AuthExpired
                        else -> PatronusAuthState.Authorized(account)
                    }
                }
                .collect { state -> change { PatronusStateEntity.setAuthState(state) } }
        }
    }
}
