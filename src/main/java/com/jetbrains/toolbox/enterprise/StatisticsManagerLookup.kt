/*
 * Bundles a Koin scope, qualifier and parameters into a function that resolves a StatisticsManager
 * from the scope each time it is invoked, not once at construction.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.manager.StatisticsManager
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class StatisticsManagerLookup(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> StatisticsManager {
    override fun invoke(): StatisticsManager = scope.get<StatisticsManager>(
        clazz = StatisticsManager::class,
        qualifier = qualifier,
        parameters = parameters
    )
}
