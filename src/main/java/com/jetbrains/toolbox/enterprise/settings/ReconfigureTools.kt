/*
 * Runs the regular reconfiguration, and the frontend one when settings and build allow it, as
 * sibling coroutines under one coroutineScope, each with its own log prefix. The call returns only
 * after both jobs finish, and a failure in one cancels the other.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.enterprise.rest.ToolOptions
import com.jetbrains.toolbox.platform.logging.withAppendedLogPrefix
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun EnterpriseSettingsRefresher.reconfigureTools(
	toolInstancesByChannelId: Map<ChannelId, ToolInstance>,
	options: ToolOptions
) = coroutineScope {
	launch {
		withAppendedLogPrefix("Reconfiguring") {
			reconfigureNonJetBrainsClientTools(toolInstancesByChannelId, options)
		}
	}

	// Frontend reconfiguration only runs with RD integration enabled and outside the agent
	if (settingsManager.settings.value.internal.enableJbidesRdIntegration && !Build.isAgent()) {
		// The settings flag is read once per call, so a later change only takes effect on the next
		// call.
		launch {
			withAppendedLogPrefix("Reconfiguring frontend") {
				reconfigureFrontendTools(toolInstancesByChannelId, options)
			}
		}
	}
}
