package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.rest.ToolNotification
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What the organisation configuration has put on a tool: its expiry notice, and for a remote IDE's backend or client
 * the tool id it is configured as.
 */
@Serializable
@SerialName("enterprise-tool")
data class EnterpriseToolExtension(
    val notification: ToolNotification?,
    @Serializable(with = ToolIdSerializer::class)
    val toolId: ToolId? = null,
) : ToolExtension

val EphemeralTool.enterpriseExtension: EnterpriseToolExtension?
    get() = extensions.firstNotNullOfOrNull { it as? EnterpriseToolExtension }
