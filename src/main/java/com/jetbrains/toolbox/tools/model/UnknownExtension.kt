package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A channel or tool extension whose type no registered feature knows (one written by another version of the
 * program); its data is kept as read.
 */
@Serializable
data class UnknownExtension(val data: JsonObject) : ChannelExtension, ToolExtension
