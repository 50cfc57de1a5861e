package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * Names one installation (channel) of a tool. Prints as the bare id.
 */
@Serializable
@JvmInline
value class ChannelId(val value: String) {
    override fun toString(): String = value
}
