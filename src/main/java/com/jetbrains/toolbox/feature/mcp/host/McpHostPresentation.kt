package com.jetbrains.toolbox.feature.mcp.host

import com.jetbrains.toolbox.platform.image.ImageKey
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** How a client of the built-in server (a host) is shown: its name and, when known, its icon. */
@Serializable
data class McpHostPresentation(val name: String, @Transient val icon: ImageKey? = null)
