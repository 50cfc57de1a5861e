/*
 * Wraps a name flow so that collectors get each name, with blank names replaced by the wrapper's
 * remote environment name.
 */
package com.jetbrains.toolbox.gateway.wrapper

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class JavaPluginApiEnvironmentWrapperNameFlow(
    private val flow: Flow<String>,
    private val wrapper: JavaPluginApiEnvironmentWrapper
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) =
        flow.collect(JavaPluginApiEnvironmentWrapperNameCollector(collector, wrapper))
}
