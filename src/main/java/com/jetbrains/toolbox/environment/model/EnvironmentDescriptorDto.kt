/*
 * Holds a kotlinx-serialization model of an environment's tool permissions, tool locations,
 * allowed and disallowed tool filters, and port-forwarding flag. The nested types are plain data
 * holders, and every nullable field defaults to null so that its key may be absent when decoding.
 */
package com.jetbrains.toolbox.environment.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
data class EnvironmentDescriptorDto(
    val tools: Tools? = null,
    val allowPortForwarding: Boolean? = null
) {
    @Serializable
    data class Tools(
        val allowInstallation: Boolean? = null,
        val allowUpdate: Boolean? = null,
        val allowUninstallation: Boolean? = null,
        val location: Collection<ToolLocation>? = null,
        val allowed: Collection<ToolFilter>? = null,
        val disallowed: Collection<ToolFilter>? = null,
    )

    @Serializable
    data class ToolLocation(
        @Serializable(with = OkioPathSerializer::class)
        val path: Path,
        val levels: Int = 0
    )

    @Serializable
    data class ToolFilter(
        val type: ApplicationType,
        val builds: Collection<BuildNumber>? = null
    )
}
