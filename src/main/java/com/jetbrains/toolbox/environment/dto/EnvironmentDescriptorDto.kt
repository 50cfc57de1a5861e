package com.jetbrains.toolbox.environment.dto

import com.jetbrains.toolbox.feed.ToolFilter
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The environment file of a prepared machine: whether the machine is set up as described
 * ([valid]; a reboot may still be due), and what the program may do with tools on it.
 */
@Serializable
data class EnvironmentDescriptorDto(
    val valid: Boolean = true,
    @SerialName("needs_reboot") val needsReboot: Boolean = false,
    val tools: ToolsDto = ToolsDto(),
)

/** Tool rules of the environment; [paths] are scanned for installed tools, [allowedTools] limits the feed. */
@Serializable
data class ToolsDto(
    @SerialName("allow_installation") val allowInstallation: Boolean = true,
    @SerialName("allow_update") val allowUpdate: Boolean = true,
    @SerialName("allow_uninstallation") val allowUninstallation: Boolean = true,
    @SerialName("allow_log_collection") val allowLogCollection: Boolean = true,
    val paths: List<String> = emptyList(),
    @SerialName("allowed_tools") val allowedTools: ToolFilter? = null,
)
