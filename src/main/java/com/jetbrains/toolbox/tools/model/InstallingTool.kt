/*
 * Describes a tool build that is being installed as a serializable EphemeralTool record, built
 * either field by field or from a ToolBuild whose tool, version and build parts supply the values.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.image.internal.PersistentImageIdSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * The icon is written through PersistentImageIdSerializer, and buildDateTime and extensions have
 * defaults, so decoded input may leave them out.
 */
@Serializable
data class InstallingTool(
    override val toolId: ToolId,
    override val toolName: String,
    override val versionName: String,
    override val buildNumber: BuildNumber,
    override val ordinalBuildNumber: BuildNumber?,
    override val buildDateTime: LocalDateTime? = null,
    @Serializable(with = PersistentImageIdSerializer::class) @Contextual override val icon: ImageId?,
    override val extensions: List<ToolExtension> = listOf()
) : EphemeralTool {

    /**
     * Takes buildNumber from build.build.id and the icon from the version, and always leaves
     * ordinalBuildNumber null.
     */
    constructor(
        build: ToolBuild,
        extensions: List<ToolExtension> = listOf()
    ) : this(
        toolId = build.tool.toolId,
        toolName = build.tool.name,
        versionName = build.version.name,
        buildNumber = build.build.id,
        ordinalBuildNumber = null,
        buildDateTime = build.build.buildDateTime,
        icon = build.version.icon,
        extensions = extensions,
        )

    object Factory
}
