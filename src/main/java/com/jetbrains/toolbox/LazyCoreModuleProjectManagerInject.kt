/*
 * Delays resolving a ProjectManager from a Koin scope until invoked, so it can serve as a lazy
 * initializer.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.project.ProjectManager
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class LazyCoreModuleProjectManagerInject(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<Any> {
    override fun invoke(): Any {
        // Each call asks the scope again with the captured qualifier and parameters, and the
        // result is typed only as Any.
        return scope.get<ProjectManager>(ProjectManager::class, qualifier, parameters)
    }
}
