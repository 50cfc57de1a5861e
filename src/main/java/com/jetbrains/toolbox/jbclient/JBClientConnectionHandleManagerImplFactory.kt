/*
 * Builds a JBClientConnectionHandleManagerImpl from the client manager, a Clock, a process runner
 * and a CoroutineScope, all looked up in the Koin scope.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManagerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class JBClientConnectionHandleManagerImplFactory : Function2<Scope, ParametersHolder, JBClientConnectionHandleManagerImpl> {
    /**
     * Because the Clock is resolved from the scope, the manager gets whatever Clock definition is
     * bound there. Caller parameters are ignored.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): JBClientConnectionHandleManagerImpl = JBClientConnectionHandleManagerImpl(
        scope.get<JBClientManager>(),
        scope.get<Clock>(),
        scope.get<ProcessRunner>(),
        scope.get<CoroutineScope>()
    )
}
