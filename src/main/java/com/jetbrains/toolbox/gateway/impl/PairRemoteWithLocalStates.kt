/*
 * Puts one remote tool description and the local channel state map into a Pair, without any
 * lookup.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState

private fun pairRemoteWithLocalStates(
  remote: ToolDescriptionDto,
  localStates: Map<ChannelId, ChannelState>,
) = remote to localStates
