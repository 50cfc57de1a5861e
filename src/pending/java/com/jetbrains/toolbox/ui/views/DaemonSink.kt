package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.layout.SpacedColumn

@Composable
fun DaemonComponents() {
    SpacedColumn(3.unit) {
        Components()
        HotReloadPortRow()
        PortRow()
        ProxyRow()
        AppState()
        StartupStep()
        QueuedCalls()
        InFlightCalls()
    }
}
