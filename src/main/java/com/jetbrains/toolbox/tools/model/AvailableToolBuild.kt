package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.datetime.LocalDateTime

/** A build the feed offers, as the tool screens show it (an update, a skipped update, a roll-back target). */
data class AvailableToolBuild(
    val buildNumber: BuildNumber,
    val toolId: ToolId,
    val toolName: String,
    val versionName: String,
    val displayName: String,
    val released: LocalDateTime?,
    val licenseAgreement: LicenseAgreement?,
    val whatsNew: WhatsNew?,
) {
    companion object {
        /** The build's own release notes win over its version's. */
        fun of(toolBuild: ToolBuild): AvailableToolBuild = AvailableToolBuild(
            toolBuild.build.id,
            toolBuild.tool.toolId,
            toolBuild.tool.name,
            toolBuild.version.name,
            toolBuild.getDisplayName(),
            toolBuild.build.released,
            toolBuild.tool.licenseAgreement,
            toolBuild.build.whatsNew ?: toolBuild.version.whatsNew,
        )
    }
}
