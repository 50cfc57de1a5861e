package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.app.daemon.openssh.SshConnection
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.gateway.DevEnvironmentId

/** Opens SSH connections to environments, in this process or through the daemon. */
interface SshClient {
    suspend fun connect(devEnvironmentId: DevEnvironmentId, sshConnectionInfo: SshConnectionInfo): SshConnection
}
