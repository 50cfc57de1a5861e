package com.jetbrains.app.workspaces.open

import kotlinx.serialization.Serializable

/** Names one way to open a workspace (a tool, a command); its text goes into the open-with action id. */
@Serializable
@JvmInline
value class OpenMethodId(val value: String) {
    override fun toString(): String = value
}
