package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId

/** An IDE build, installed or offered, as IDE links search for it. */
data class UniversalIntellijToolBuildDescriptor(
    val toolId: ToolId,
    val productCode: String,
    val productVersion: String,
    val buildNumber: BuildNumber,
)

/** Finds IDE builds that meet every given rule, among the installed tools or the feed's. */
interface IntellijToolBuildQuery {
    suspend fun findInstalledTools(rules: Set<ToolSearchRule>): List<UniversalIntellijToolBuildDescriptor>

    suspend fun findAvailableTools(rules: Set<ToolSearchRule>): List<UniversalIntellijToolBuildDescriptor>

    /** The newest build among [findAvailableTools]; null when none meets the rules. */
    suspend fun findLatestAvailableTool(rules: Set<ToolSearchRule>): UniversalIntellijToolBuildDescriptor?
}
