/*
 * Pairs one remote channel id and tool entry with the whole local state map; nothing is matched or
 * filtered.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState

private fun pairToolWithLocalStates(
  tool: Pair<RemoteChannelId, ToolDescriptionDto>,
  localStates: Map<ChannelId, ChannelState>,
) = tool to localStates
