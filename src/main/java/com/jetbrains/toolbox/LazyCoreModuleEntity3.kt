/*
 * Turns an existing EntityType into a Koin definition taking a scope and parameters.
 */
package com.jetbrains.toolbox

import com.jetbrains.rhizomedb.EntityType
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class LazyCoreModuleEntity3(private val impl: EntityType<*>) :
    Function2<Scope, ParametersHolder, EntityType<*>> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): EntityType<*> {
        // No lookup happens here; the stored instance comes back regardless of arguments.
        return impl
    }
}
