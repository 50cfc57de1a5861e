package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.coroutines.delay
import org.jetbrains.crystal.animations.RESETTABLE_STATE_TIMEOUT
import kotlin.time.Duration

/**
 * How long to wait after a launch before [openTool] calls its `afterLaunch` callback.
 */
private val openingStateDuration: Duration = RESETTABLE_STATE_TIMEOUT

/**
 * Holds the size of the drawable viewport.
 */
val LocalViewportSize: ProvidableCompositionLocal<IntSize> = compositionLocalOf {
    // Reading this without a provider fails.
    error("Missing viewport size")
}

private suspend fun openTool(
    statisticsManager: StatisticsManager,
    eventGenerator: FusEnums.UIGenerator,
    eventType: FusEnums.ToolType,
    launch: suspend () -> Unit,
    afterLaunch: () -> Unit,
    remoteEnvId: DevEnvironmentId?,
    toolId: ToolId,
    toolBuild: BuildNumber,
    windowId: String
) {
    // Both events are logged before launch, so a click is counted even when the launch later
    // fails.
    statisticsManager.logger.logVararg(Fus.Counters.UI.tools) {
        action = FusEnums.UIAction.OPEN
        generator = eventGenerator
        toolType = eventType
        this.windowId = windowId
    }
    // Only remote environments log the extra remote-tool click; local tools log just the UI event.
    if (remoteEnvId != null) {
        statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.remoteToolClick) {
            devEnvId = remoteEnvId.value
            remoteToolId = toolId.value
            remoteToolBuild = toolBuild.asString()
        }
    }
    launch()
    // afterLaunch runs only after launch returns and the opening-state timeout passes; if launch
    // throws, afterLaunch is skipped.
    delay(openingStateDuration)
    afterLaunch()
}
