/*
 * Turns lifecycle events from one OpenSSH process into calls on the authentication manager, keyed
 * by that process's id. AuthenticationStarted opens a session that uses the process's own prompt
 * handler. Each AuthenticationMethodStarted is then registered on that session,
 * AuthenticationFinished closes it, and AuthenticationFailed reports an error. Events with no
 * matching branch are ignored.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.SshEvent
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshProcess
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

private val LOG = Logger.tag("daemon-ssh")

internal class ToolboxSshEventHandler(
  private val id: SshConnectionId, private val connectionInfo: ConnectionInfo,
  private val authenticationManager: SshAuthenticationManager,
) {
  suspend fun handle(
    sshProcess: OpenSshProcess,
    event: SshEvent,
  ) {
    // Each branch returns, so a single event triggers at most one manager call. Events that carry
    // no data are compared by equality, while those with fields are matched by type.
    if (event == SshEvent.AuthenticationFailed) {
      LOG.info("Authentication failed for connection: $id.")
      return authenticationManager.reportError(
        sshProcess.id,
        "Authentication failed",
      )
    }
    if (event is SshEvent.AuthenticationStarted) {
      LOG.info("Authentication started for host: ${event.host} as user: ${event.user}")
      return authenticationManager.createSession(
        id = sshProcess.id,
        connectionId = id,
        promptHandler = sshProcess.promptHandler,
        isPasswordAuthExpected = connectionInfo.shouldAskForPassword,
      )
    }
    if (event is SshEvent.AuthenticationMethodStarted) {
      LOG.info("Authentication method started: ${event.method}")
      return authenticationManager.registerAuthMethod(sshProcess.id, event.method)
    }
    if (event == SshEvent.AuthenticationFinished) {
      LOG.info("Authentication succeeded for connection: $id")
      // Only successful authentication closes the session here. The failure branch reports an
      // error and leaves the session open.
      return authenticationManager.closeSession(sshProcess.id)
    }
    
    if (event == SshEvent.AskpassRequested) {
      authenticationManager.reportAskpassRequest(sshProcess.id)
    }
  }
}
