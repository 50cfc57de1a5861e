/*
 * Narrows the channel-keyed tool instances to those whose tool has a configurable frontend, then
 * hands that subset and the tool options to the frontend reconfigurator.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.enterprise.hasConfigurableFrontend
import com.jetbrains.toolbox.enterprise.rest.ToolOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance

internal suspend fun EnterpriseSettingsRefresher.reconfigureFrontendTools(
	toolInstancesByChannelId: Map<ChannelId, ToolInstance>,
	options: ToolOptions
) {
	// An empty subset is still passed on.
	toolInstancesByChannelId.filter { it.value.tool.hasConfigurableFrontend }.let {
		frontendEnterpriseToolsReconfigurator.reconfigure(it, options.toolOptions)
	}
}
