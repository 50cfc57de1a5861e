/*
 * Exposes IDE port forwarding over an existing SSH process by handing each request to
 * SshPortForwarder together with the SSH process and coroutine scope stored at construction.
 */
package com.jetbrains.toolbox.gateway.ssh.connection

import com.jetbrains.app.daemon.openssh.SshProcess
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.gateway.ssh.SshPortForwarder
import kotlinx.coroutines.CoroutineScope
import java.net.InetAddress

internal class SshHostTunnelConnector(
    private val sshProcess: SshProcess,
    private val globalCoroutineScope: CoroutineScope
) : HostTunnelConnector {

    /**
     * Note the argument order: SshPortForwarder.forwardPort takes the local address first, then
     * the remote address and port, then the process and scope.
     */
    override fun forwardIdePort(
        protocol: HostTunnelConnector.Protocol,
        remoteAddress: InetAddress,
        remotePort: Int,
        localAddress: InetAddress
    ): ForwardedConnectionHandle = SshPortForwarder.forwardPort(
        localAddress,
        remoteAddress,
        remotePort,
        sshProcess,
        globalCoroutineScope
    )
}
