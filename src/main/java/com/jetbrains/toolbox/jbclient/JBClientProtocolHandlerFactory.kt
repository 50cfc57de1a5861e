/*
 * Creates the JBClientProtocolHandler from nine dependencies resolved in a Koin scope.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.jbclient.enterprise.EnterpriseCodeWithMeSessionProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Builds the handler from scope lookups; parameters passed by the caller are never read.
 */
class JBClientProtocolHandlerFactory : Function2<Scope, ParametersHolder, JBClientProtocolHandler> {
    /**
     * Each untyped scope.get() infers its type from the matching constructor parameter, so
     * reordering that constructor changes what gets looked up. Only the I18nManager's state is
     * passed, not the manager itself.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): JBClientProtocolHandler = JBClientProtocolHandler(
        scope.get<JBClientManager>(),
        scope.get(),
        scope.get(),
        scope.get<EnterpriseCodeWithMeSessionProvider>(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get<I18nManager>().state,
        scope.get(),
    )
}
