package com.jetbrains.toolbox.platform.tools

import kotlinx.serialization.Serializable

/**
 * The feed's id of a tool (one product, all its versions). Prints as the bare id.
 */
@Serializable(ToolIdSerializer::class)
data class ToolId(val value: String) {
    override fun toString(): String = value
}
