/*
 * Builds an AvailableJBClientSourceSynchronizer for Koin by taking its five collaborators from the
 * calling scope and ignoring the ParametersHolder.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.manager.tool.ToolManager
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class AvailableJBClientSourceSynchronizerFactory : Function2<Scope, ParametersHolder, AvailableJBClientSourceSynchronizer> {
    /**
     * The CoroutineScope comes from the same Koin scope and is not created here, and the arguments
     * are positional in constructor order.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): AvailableJBClientSourceSynchronizer = AvailableJBClientSourceSynchronizer(
        scope.get<ClientBuildInfoProvider>(),
        scope.get<AvailableJBClientSource>(),
        scope.get<ToolManager>(),
        scope.get<ApplicationsRefresher>(),
        scope.get<CoroutineScope>()
    )
}
