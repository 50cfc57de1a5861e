/*
 * Fetches enterprise tool options for the given tool instances, with the request wrapped in
 * measure under the tool-options counter.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.enterprise.fus.measure
import com.jetbrains.toolbox.enterprise.rest.ToolOptions
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.tools.model.ToolInstance

suspend fun EnterpriseSettingsRefresher.fetchToolOptions(toolInstances: Collection<ToolInstance>): ToolOptions?
{
    return measure(Fus.Counters.Enterprise.toolOptions)
    {
        // The provider receives the collection produced by decorateAppTypeAndBuildWithIdeModes,
        // not the raw instances.
        enterpriseToolOptionsProvider.getToolOptions(toolInstances.decorateAppTypeAndBuildWithIdeModes())
    }
}
