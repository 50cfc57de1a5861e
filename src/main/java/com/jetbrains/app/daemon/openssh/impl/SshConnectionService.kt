/*
 * Opens an OpenSshConnection from an OpenSSH config, a prompt handler and connection info;
 * PooledSshConnectionService both implements and wraps it.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.daemon.openssh.SshPromptHandler

interface SshConnectionService {
  suspend fun connect(
    openSshConfig: OpenSshConfig,
    promptHandler: SshPromptHandler,
    connectionInfo: ConnectionInfo,
  ): OpenSshConnection
}
