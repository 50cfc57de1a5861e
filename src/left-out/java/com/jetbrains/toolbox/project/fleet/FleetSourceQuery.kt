/*
 * Builds the list of FleetSource entries for a given tools version. It first looks up the last
 * stable build of WellKnownApplications.fleet in the available-tools catalog. It then asks
 * FleetProjectDetector for sources from the installed channels and from that build, and joins the
 * two lists.
 */
package com.jetbrains.toolbox.project.fleet

import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull

internal class FleetSourceQuery(
    private val availableTools: AvailableToolsFacade,
    private val detector: FleetProjectDetector,
) {

    suspend operator fun invoke(
        toolsVersion: Long,
        installed: Map<ChannelId, ChannelState>,
    ): List<FleetSource> {
        // The with block puts availableTools.builds in scope for the queryBuildOrNull lookup
        // below.
        with(availableTools.builds) {
            // The lookup is constrained by AvailableToolsVersion.Min(toolsVersion) and yields null
            // when nothing matches; that null is passed on to availableFleetSources unchanged.
            val build: ToolBuild? = queryBuildOrNull(
                BuildPredicate.Single.LastStable(WellKnownApplications.fleet),
                AvailableToolsVersion.Min(toolsVersion)
            )
            val localSources: List<FleetSource> = detector.installedFleetSources(installed)
            val available: List<FleetSource> = detector.availableFleetSources(build)
            // Installed sources come first in the result; entries present in both lists are not
            // merged here.
            return localSources + available
        }
    }
}
