package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.PluginId
import kotlinx.serialization.Serializable

/**
 * The body of the older `restart-notification` request to a running IDE.
 */
@Serializable
data class IntelliJApiNotification(
    @Serializable(with = BuildNumberSerializer::class)
    val toolbox: BuildNumber,
    val tool: String,
    val payload: NotificationPayload,
)

/** The plugins an IDE gets or loses and whether its VM options change. */
@Serializable
data class NotificationPayload(
    val requiredPlugins: Set<PluginInfo> = emptySet(),
    val disabledPlugins: Set<PluginInfo> = emptySet(),
    val vmoptions: Boolean = false,
)

/** A plugin and the name of its directory, where known. */
@Serializable
data class PluginInfo(
    val pluginId: PluginId,
    val name: String?,
)
