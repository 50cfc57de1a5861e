package com.jetbrains.toolbox.state.model

import kotlinx.serialization.Serializable

/** What the program shares with other programs in its state file: its build and the installed tools. */
@Serializable
data class ToolboxState(
    val version: Int,
    val appVersion: String,
    val tools: List<Tool>,
)

/** An installed tool, as other programs need it to find and launch it. */
@Serializable
data class Tool(
    val channelId: String,
    val id: String,
    val productCode: String?,
    val launcherId: String,
    val name: String,
    val version: String,
    val toolboxBuild: String,
    val path: String,
    val launchCommand: String,
)
