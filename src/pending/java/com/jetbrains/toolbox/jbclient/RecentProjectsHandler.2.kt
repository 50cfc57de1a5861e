package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.recents.RecentProjectsResponse.HostStatus
import com.intellij.station.comms.common.recents.RecentProjectsResponse.ProjectIcon
import com.intellij.station.comms.common.utils.Image
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.image.resolve
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolsInfoOrNull

/**
 * The when covers every ProjectStatus value with no else branch, so a new value must be classified
 * here before this compiles. Null counts as not opened.
 */
private fun ProjectStatus?.isOpened():Boolean{
    return when (this) {
        null -> false
        ProjectStatus.UNKNOWN, ProjectStatus.CLOSED, ProjectStatus.ERROR -> false
        ProjectStatus.PREPARING, ProjectStatus.WORKING, ProjectStatus.READY -> true
    }
}
/**
 * Each variant is resolved on its own, so a missing or unresolvable one leaves only that side
 * null.
 */
private fun IconSet.toModel():ProjectIcon{
    val dark = dark?.resolve()?.toModel()
    val light= light?.resolve()?.toModel()
    return ProjectIcon(dark, light)
}

fun ImageResource.toModel():Image?{
    return readImageData(false)?.toModel()
}

fun ImageData.toModel():Image{
    return Image(when(this.type){
        ImageType.SVG -> com.intellij.station.comms.common.utils.ImageType.SVG
        ImageType.PNG -> com.intellij.station.comms.common.utils.ImageType.PNG
    }, this.bytes)
}

/**
 * Creates a [HostStatus] from an [AgentState] and an optional [LaunchMethod].
 *
 * Agent states that are not a [StandardAgentState] are treated as [StandardAgentState.Disconnected].
 */
private fun createHostStatus(agentState: AgentState, launchMethod: LaunchMethod?): HostStatus {
    // This is checked before the agent state, so a missing launch method reports unavailable even
    // when the agent is connected.
    if (launchMethod == null) {
        // No way to open the project: report it as unavailable with the reason as state.
        return HostStatus(available = false, state = "No tool available", description = null)
    }

    // Every branch here reports available; only the state and description texts differ.
    return when ((agentState as? StandardAgentState) ?: StandardAgentState.Disconnected) {
        StandardAgentState.NoAgent,
        StandardAgentState.Disconnected -> HostStatus(available = true, state = "disconnected", description = null)

        // Connecting carries its text in description and leaves state null, as Connected does.
        StandardAgentState.Connecting -> HostStatus(available = true, state = null, description = "connecting...")

        StandardAgentState.Connected -> HostStatus(available = true, state = null, description = null)

        StandardAgentState.Error -> HostStatus(available = true, state = "connection refused", description = null)
    }
}

/**
 * Returns the [ToolId]s of the tools from this facade that match the given [productCode],
 * querying tools info of at least [availableToolsVersion].
 *
 * Returns an empty list if the query yields no result.
 */
private suspend fun AvailableToolsFacade.getToolIdsForProduct(productCode: String, availableToolsVersion: Long): List<ToolId> {
    val availableTools =
        tools.queryToolsInfoOrNull(predicate = ToolPredicate.ByProductCode(productCode), version = AvailableToolsVersion.Min(availableToolsVersion))
    // A null query result becomes an empty list, and matching tools are not deduplicated.
    return availableTools?.map { it.toolId } ?: emptyList<ToolId>()
}
