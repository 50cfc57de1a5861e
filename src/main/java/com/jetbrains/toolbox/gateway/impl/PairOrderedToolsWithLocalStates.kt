/*
 * Bundles an ordered list of remote channel and tool pairs with a map of local channel states into
 * one Pair, unchanged.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState

private fun pairOrderedToolsWithLocalStates(
  remote: List<Pair<RemoteChannelId, ToolDescriptionDto>>,
  localStates: Map<ChannelId, ChannelState>,
) = remote to localStates
