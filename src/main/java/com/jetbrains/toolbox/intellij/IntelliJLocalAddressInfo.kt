package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.datetime.Instant

/**
 * The local HTTP endpoint of a running IDE: its base URL, the token it expects and when its port file was written.
 */
data class IntelliJLocalAddressInfo(
    val baseUrl: String,
    val token: String,
    val portCreatedAt: Instant,
)

/**
 * Finds the local endpoint of a tool instance from the notification settings in its default VM options.
 */
interface IntelliJLocalAddressInfoProvider {
    suspend fun fromDefaultVmoptions(toolInstance: ToolInstance): IntelliJLocalAddressInfo?
}
