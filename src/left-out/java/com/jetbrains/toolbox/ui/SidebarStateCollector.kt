package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import kotlinx.coroutines.flow.FlowCollector

/**
 * A Flow collector that tracks sidebar state changes and logs telemetry events.
 *
 * This collector processes sidebar state changes, maps them to our telemetry enum values,
 * and logs events to the statistics subsystem. The events include both the sidebar
 * visibility state and its current width.
 *
 * @property toolboxUi UI whose statistics manager receives the telemetry events
 */
internal class SidebarStateCollector(
    private val toolboxUi: ToolboxUi,
) : FlowCollector<Pair<SidebarMode, Int?>> {
    override suspend fun emit(value: Pair<SidebarMode, Int?>) {
        val (newMode, newWidth) = value

        // The `when` is used as an expression, so it must cover every SidebarMode; a new mode
        // fails to compile until it gets a telemetry value here.
        val state = when (newMode) {
            SidebarMode.Hidden -> FusEnums.SidebarState.Hidden
            SidebarMode.Compact -> FusEnums.SidebarState.Compact
            SidebarMode.Full -> FusEnums.SidebarState.Full
        }

        toolboxUi.statisticsManager.logger.logVararg(Fus.States.UI.mainSidebarState) {
            this.state = state
            // newWidth is logged as given; it is null for any state other than Full when fed by
            // collectSidebarState.
            this.width = newWidth
        }
    }
}
