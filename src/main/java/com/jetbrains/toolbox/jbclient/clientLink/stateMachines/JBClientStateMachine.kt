/*
 * Tracks the lifecycle of a launched client as a state machine that starts in LaunchPending.
 * Launch, connection, join-link, restart and termination events move it between states, and
 * handlers that return this keep the current state. Restarts take one of two paths. In a self
 * restart the client reconnects on its own. In a legacy restart, relaunching waits until the old
 * process has exited and a new join link has arrived. Terminated reacts only to termination events
 * and never leaves.
 */
package com.jetbrains.toolbox.jbclient.clientLink.stateMachines

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.stateMachine

fun clientStateMachine(
): StateMachine<JBClientState, JBClientEvent, JBClientEvent, JBClientEvent> = stateMachine<JBClientState, JBClientEvent>(JBClientState.LaunchPending) {
    state<JBClientState.AwaitingConnection> {
        on<JBClientEvent.NewConnection> { JBClientState.Connected(false) }
        on<JBClientEvent.Termination> { termination ->
            JBClientState.Terminated(termination.fromClient)
        }
        on<JBClientEvent.ProcessTerminated> {
            // A process exit is recorded as a termination from the client side.
            JBClientState.Terminated(true)
        }
        on<JBClientEvent.JoinLinkUpdated> { this }
    }
    state<JBClientState.LaunchPending> {
        on<JBClientEvent.NewConnection> { JBClientState.Connected(false) }
        on<JBClientEvent.ProcessLaunched> { JBClientState.AwaitingConnection }
        on<JBClientEvent.Termination> { termination -> JBClientState.Terminated(termination.fromClient) }
        on<JBClientEvent.JoinLinkUpdated> { this }
    }
    state<JBClientState.AwaitingSelfRestart> {
        // The flag marks that a new client pid is expected after the restart.
        on<JBClientEvent.NewConnection> { JBClientState.Connected(true) }
        // We will be notified we're restarting by the client before the termination message is sent.
        on<JBClientEvent.Termination> { termination ->
            when(termination.fromClient) {
                // A client-sent termination is part of the restart, so waiting continues.
                true -> this
                false -> JBClientState.Terminated(false)
            }
        }
        on<JBClientEvent.ProcessTerminated> { this }
        on<JBClientEvent.JoinLinkUpdated> { this }
    }

    state<JBClientState.LegacyRestart> {
        // Either required event may come first: from (true, true), ProcessTerminated gives (true,
        // false), and a later JoinLinkUpdated then gives LaunchPending.
        on<JBClientEvent.ProcessTerminated> {
            // Relaunch only once the new join link has arrived as well
            if (needsNewLink) JBClientState.LegacyRestart(needsNewLink = true, needsProcessTermination = false) else JBClientState.LaunchPending
        }
        on<JBClientEvent.JoinLinkUpdated> {
            // Relaunch only once the old process has terminated as well
            if (needsProcessTermination) JBClientState.LegacyRestart(needsNewLink = false, needsProcessTermination = true) else JBClientState.LaunchPending
        }

        on<JBClientEvent.Termination> { termination ->
            when(termination.fromClient) {
                // expected, got a client termination notification after process killed
                true -> this
                false -> JBClientState.Terminated(false)
            }
        }

    }
    state<JBClientState.Connected>{
        // Without handling, the state only waits for the client to reconnect.
        on<JBClientEvent.RequestedRestart> { ev ->
            if (ev.shouldHandle) JBClientState.LegacyRestart(needsNewLink = true, needsProcessTermination = true) else JBClientState.AwaitingConnection
        }
        on<JBClientEvent.SelfRestartNotification> { JBClientState.AwaitingSelfRestart }
        on<JBClientEvent.ProcessTerminated> {
            JBClientState.Terminated(true)
        }
        on<JBClientEvent.ReceivedClientPid> {
            // Only the first pid after a self restart clears the flag, and later pids change
            // nothing.
            when (expectingPid) {
                true -> JBClientState.Connected(false)
                false -> this
            }
        }
        on<JBClientEvent.NewConnection> { this }
        on<JBClientEvent.JoinLinkUpdated> { this }
        on<JBClientEvent.Termination> { termination ->
            JBClientState.Terminated(termination.fromClient)
        }
    }

    // Repeated termination signals are absorbed.
    state<JBClientState.Terminated> {
        on<JBClientEvent.ProcessTerminated> {
            this
        }
        on<JBClientEvent.Termination> {
            this
        }
    }
}
