/*
 * Closed set of server connection states; only Connected carries data, a client count.
 */
package com.jetbrains.toolbox.feature.mcp.ui

sealed interface ServerConnectionsState {
    data object Disconnected : ServerConnectionsState
    data object Connecting : ServerConnectionsState
    data object Error : ServerConnectionsState
    data class Connected(val clientsNumber: Int) : ServerConnectionsState
}
