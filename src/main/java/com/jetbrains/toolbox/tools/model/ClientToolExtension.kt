package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path

/**
 * An IDE that brings a client for remote development, started with [clientLaunchCommand].
 */
@Serializable
@SerialName("client")
data class ClientToolExtension(
  @Serializable(OkioPathSerializer::class) val clientLaunchCommand: Path?,
) : ToolExtension

/**
 * The window class a Linux desktop entry gives the tool's windows.
 */
@Serializable
@SerialName("linux")
data class LinuxToolExtension(val startupWmClass: String?) : ToolExtension

val EphemeralTool.clientExtension: ClientToolExtension?
  get() = extensions.firstNotNullOfOrNull { it as? ClientToolExtension }

fun getLinuxExtension(tool: EphemeralTool): LinuxToolExtension? =
  tool.extensions.firstNotNullOfOrNull { it as? LinuxToolExtension }
