package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.jbclient.enterprise.EnterpriseCodeWithMeSessionProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Builds the handler from two scope lookups; parameters passed by the caller are never read.
 */
class JBClientProtocolHandlerFactory : Function2<Scope, ParametersHolder, JBClientProtocolHandler> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): JBClientProtocolHandler = JBClientProtocolHandler(
        scope.get<JBClientManager>(),
        scope.get<EnterpriseCodeWithMeSessionProvider>()
    )
}
