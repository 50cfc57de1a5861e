package com.jetbrains.toolbox.jbclient.clientLink.stateMachines

/** Where a thin client launched for a remote IDE is in its life. */
sealed interface JBClientState {
    /** The client is to be started. */
    data object LaunchPending : JBClientState
    /** Started; its connection has not come yet. */
    data object AwaitingConnection : JBClientState
    /** The client said it restarts itself. */
    data object AwaitingSelfRestart : JBClientState
    /** Restarted by the program: relaunch once the old process ended and the new join link came. */
    data class LegacyRestart(val needsNewLink: Boolean, val needsProcessTermination: Boolean) : JBClientState
    /** Connected; [expectingPid] after a self-restart, until the new process reports its pid. */
    data class Connected(val expectingPid: Boolean) : JBClientState
    /** Over; [fromClient] when the client ended it. */
    data class Terminated(val fromClient: Boolean) : JBClientState
}

/** What happens to a thin client. */
sealed interface JBClientEvent {
    data object ProcessLaunched : JBClientEvent
    data object ProcessTerminated : JBClientEvent
    data object NewConnection : JBClientEvent
    data object JoinLinkUpdated : JBClientEvent
    data object SelfRestartNotification : JBClientEvent
    data class ReceivedClientPid(val pid: Long) : JBClientEvent
    /** The client asked for a restart; [shouldHandle] when the program restarts it. */
    data class RequestedRestart(val shouldHandle: Boolean) : JBClientEvent
    data class Termination(val fromClient: Boolean) : JBClientEvent
}
