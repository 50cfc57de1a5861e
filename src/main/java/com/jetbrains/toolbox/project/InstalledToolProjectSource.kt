/*
 * A serializable record of a project source bound to an installed tool: when the project was last
 * used, the tool, its channel and an optional source file.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path

/**
 * The serial name labels this subtype when it is encoded polymorphically; channelId falls back to
 * its type's own serializer.
 */
@Serializable
@SerialName("installed-tool")
public data class InstalledToolProjectSource(
    
    @Serializable(with = InstantIso8601Serializer::class)
    override val lastInteraction: Instant,

    @Serializable(with = ToolIdSerializer::class)
    override val toolId: ToolId,

    @Serializable(with = OkioPathSerializer::class)
    override val sourceFile: Path?,

    val channelId: ChannelId
) : ManagedToolProjectSource
