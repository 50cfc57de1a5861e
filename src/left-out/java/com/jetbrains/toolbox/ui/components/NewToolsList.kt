/*
 * Provides viewport size and scroll-state composition locals that fail fast when no value is
 * provided, plus a suspending helper that records a tool-open statistics event, launches the tool,
 * waits a fixed timeout and then runs a follow-up action.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.delay
import org.jetbrains.crystal.animations.RESETTABLE_STATE_TIMEOUT

/**
 * Reading this without an enclosing provider throws IllegalStateException instead of falling back
 * to a default size.
 */
private val LocalViewportSize = compositionLocalOf<IntSize> {
    error("Missing viewport size")
}

private val LocalViewportScrollState = compositionLocalOf<ScrollState> {
    error("Missing viewport scroll state")
}

private val openingStateDuration = RESETTABLE_STATE_TIMEOUT

// Logs the tool opening, runs the launch action, keeps the opening state for a while, then runs the follow-up action.
private suspend fun openTool(
    statisticsManager: StatisticsManager,
    eventGenerator: FusEnums.UIGenerator,
    eventType: FusEnums.ToolType,
    launch: () -> Unit,
    afterLaunch: () -> Unit
) {
    // Logging happens before launch, so the event is recorded even if launch throws.
    statisticsManager.logger.logVararg(Fus.Counters.UI.tools) {
        openToolLogVararg(eventGenerator, eventType, this)
    }

    launch()

    // If the coroutine is cancelled during this wait, delay throws CancellationException and
    // afterLaunch never runs.
    delay(openingStateDuration)

    afterLaunch()
}
