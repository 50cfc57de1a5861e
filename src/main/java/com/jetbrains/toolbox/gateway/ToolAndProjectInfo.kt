/*
 * Serializable pairing of a tool channel with an optional project path.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.serialization.Serializable

@Serializable
data class ToolAndProjectInfo(val channelId: ChannelId, val projectPath: String?)
