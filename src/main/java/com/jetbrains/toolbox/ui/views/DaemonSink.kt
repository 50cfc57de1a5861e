package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.app.desktop.compose.unit
import androidx.compose.material.Text
import androidx.compose.runtime.collectAsState
import com.jetbrains.app.daemon.client.DaemonConnectionState
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow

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

// The panels below show what the daemon client of this program knows: whether a client is running,
// its connection and the daemon's pid. This daemon reports no ports, proxy, startup step or call
// queues to the client, so those rows say so.
@Composable
private fun DaemonRow(label: String, value: String?) {
    SpacedRow(2.unit) {
        Text("$label:")
        Text(value ?: "not reported by the daemon")
    }
}

@Composable
private fun Components() {
    val holder = DaemonClientHolder.singleOrNull()
    DaemonRow("Daemon client", holder?.let { "running for ${it.startedAt.elapsedNow().inWholeSeconds} s" } ?: "not started")
}

@Composable
private fun AppState() {
    val client = DaemonClientHolder.singleOrNull()?.daemonClient
    val state = client?.connectionState?.collectAsState()?.value
    DaemonRow("Connection", when (state) {
        is DaemonConnectionState.Connected -> "connected, version ${state.version ?: "unknown"}, pid ${client.daemonPid ?: "unknown"}"
        DaemonConnectionState.Disconnected -> "disconnected"
        null -> "no client"
    })
}

@Composable private fun PortRow() = DaemonRow("Port", null)
@Composable private fun HotReloadPortRow() = DaemonRow("Hot reload port", null)
@Composable private fun ProxyRow() = DaemonRow("Proxy", null)
@Composable private fun StartupStep() = DaemonRow("Startup step", null)
@Composable private fun QueuedCalls() = DaemonRow("Queued calls", null)
@Composable private fun InFlightCalls() = DaemonRow("In-flight calls", null)
