/*
 * Hands every tool instance except the JetBrains Client to the enterprise tools reconfigurator,
 * together with the tool options.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.enterprise.rest.ToolOptions
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance

internal suspend fun EnterpriseSettingsRefresher.reconfigureNonJetBrainsClientTools(
	toolInstancesByChannelId: Map<ChannelId, ToolInstance>,
	options: ToolOptions
) {
	// The JetBrains Client is excluded from the regular reconfiguration
	toolInstancesByChannelId.filter { it.value.tool.toolId != WellKnownApplications.jetBrainsClient }.let {
		// Channel keys are kept, so the reconfigurator gets the original map minus the client's
		// entries, and it is still called if nothing remains.
		enterpriseToolsReconfigurator.reconfigure(it, options.toolOptions)
	}
}
