/*
 * Creates an EnterpriseCodeWithMeSessionProvider for Koin, wiring in the account, download, OS
 * integration, snackbar and global UI state objects taken from the scope.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.jbclient.enterprise.EnterpriseCodeWithMeSessionProvider
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.DownloadManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class EnterpriseCodeWithMeSessionProviderFactory : Function2<Scope, ParametersHolder, EnterpriseCodeWithMeSessionProvider> {
    /**
     * Function2<Scope, ParametersHolder, T> is the same type as Koin's Scope.(ParametersHolder) ->
     * T definition, so this object can stand in for a definition lambda, and the parameters go
     * unused.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): EnterpriseCodeWithMeSessionProvider = EnterpriseCodeWithMeSessionProvider(
        scope.get<AccountManager>(),
        scope.get<DownloadManager>(),
        scope.get<OSIntegrationManager>(),
        scope.get<SnackbarManager>(),
        scope.get<UIGlobalState>()
    )
}
