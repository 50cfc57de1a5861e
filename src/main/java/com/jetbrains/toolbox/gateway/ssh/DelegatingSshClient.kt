package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.app.daemon.openssh.SshConnection
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.ssh.daemon.DaemonSshClient
import com.jetbrains.toolbox.settings.SettingsManager

/**
 * Checks the internal `useDaemonSshClient` setting to decide whether to use
 * [DaemonSshClient] or [DirectSshClient], and delegates connect calls to the appropriate client.
 */
class DelegatingSshClient(
    private val settingsManager: SettingsManager,
    private val directSshClient: DirectSshClient,
    private val daemonSshClient: DaemonSshClient
) : SshClient {
    /**
     * The setting is read on every call, so toggling it affects the next connection without
     * rebuilding this client.
     */
    override suspend fun connect(devEnvironmentId: DevEnvironmentId, sshConnectionInfo: SshConnectionInfo): SshConnection =
        if (settingsManager.settings.value.internal.useDaemonSshClient) {
            daemonSshClient.connect(devEnvironmentId, sshConnectionInfo)
        } else {
            directSshClient.connect(devEnvironmentId, sshConnectionInfo)
        }
}
