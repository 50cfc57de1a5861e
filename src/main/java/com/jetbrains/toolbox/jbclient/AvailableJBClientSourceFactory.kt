/*
 * Supplies a Koin definition that always builds a new AvailableJBClientSource with no
 * dependencies.
 */
package com.jetbrains.toolbox.jbclient

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class AvailableJBClientSourceFactory : Function2<Scope, ParametersHolder, AvailableJBClientSource> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): AvailableJBClientSource = AvailableJBClientSource()
}
