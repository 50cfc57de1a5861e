/*
 * Connects to a remote IDE found over SSH and checks the link the local client gets. A loopback
 * server socket plays the IDE, and the SSH process fake reports the local SOCKS proxy as its
 * dynamic forward, which the tunnel connector uses to reach the IDE. The test checks the rewritten
 * join link and the single client started. It then sends a line through the link's port and
 * expects the IDE's reply.
 */
package com.jetbrains.toolbox.gateway.methods

import com.jetbrains.app.daemon.openssh.SshError
import com.jetbrains.app.daemon.openssh.SshProcess
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManagerImpl
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManagerImpl
import com.jetbrains.toolbox.gateway.LocalSocksProxy
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.ssh.connection.SshHostTunnelConnector
import com.jetbrains.toolbox.jbclient.JBClientManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandle
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientCreationInfo
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import com.jetbrains.toolbox.viewmodel.settings.local.RecordingStatistics
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class HostConnectionMethodsTest {
    @Test
    fun `a remote IDE's join link is forwarded through the SSH tunnel and the client is started on the local end`() = runBlocking {
        val loopback = InetAddress.getLoopbackAddress()
        val ide = ServerSocket(0, 1, loopback)
        val proxy = LocalSocksProxy()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            // The `ssh` process of the agent, with its dynamic forward on this machine
            val ssh = fake<SshProcess>("getDynamicForwardingPort" to proxy.port, "isFinished" to false, "getErrors" to MutableStateFlow(emptyList<SshError>()))
            val started = mutableListOf<JBClientCreationInfo>()
            val clients = object : JBClientConnectionHandleManager {
                // Records each creation info so the test can inspect the one client started.
                override suspend fun createConnectionHandle(info: JBClientCreationInfo) = JBClientConnectionHandle(info).also { started += info }
                override suspend fun restartConnectionHandle(handle: JBClientConnectionHandle, info: JBClientCreationInfo) = Unit
                override fun findConnectionByFingerprint(fingerprint: String?): JBClientConnectionHandle? = null
            }
            // Fixed port 63342 on loopback; only the path of the gateway URI is checked below.
            val server = object : BuiltInServer { override val address: InetAddress = loopback; override val port = 63342 }
            val methods = HostConnectionMethodsFactory(
                server, clients, JBClientManager(fake(), fake(), fake(), scope), EnvironmentVisibilityManagerImpl(DevEnvironmentManagerImpl(scope)), RecordingStatistics(),
                ClientConnectionTracker(fake(), fake(), fake()), fake(), fake(), scope,
            ).create(DevEnvironmentId(DevEnvironmentProviderId("ssh"), "me@host"), MutableStateFlow("me@host"), MutableStateFlow(SshHostTunnelConnector(ssh, scope)))
            // The status link points at the IDE socket, with fingerprint abc and build 241.1 in
            // the fragment.
            val status = ToolRemoteDevStatus.IntelliJ(
                7, "tcp://127.0.0.1:${ide.localPort}#fp=abc&cb=241.1", false, 0, false, WellKnownApplications.ideaUltimate, BuildNumber("241.1"),
            )

            val handle = withTimeout(10_000) { methods.connect(status, flowOf(listOf(status))) }
            val link = handle.currentJoinLink
            assertEquals(listOf("tcp", "127.0.0.1"), listOf(link.scheme, link.host))
            // Same scheme and host but a different port, so the link now points at a local forward
            // instead of the IDE socket.
            assertNotEquals(ide.localPort, link.port)
            // The fragment keeps fp and cb and gains remoteId=host and type=ssh.
            assertEquals("fp=abc&cb=241.1&remoteId=host&type=ssh", link.fragment)
            // Exactly one client was started, and its gateway URI path is /gateway/clientLink.
            assertEquals("/gateway/clientLink", started.single().gatewayConnectionUri.path)

            // The IDE side reads one line and writes it back reversed.
            val remote = thread { ide.accept().use { it.getOutputStream().write(it.getInputStream().bufferedReader().readLine().reversed().toByteArray()) } }
            Socket(loopback, link.port).use {
                it.getOutputStream().write("join\n".toByteArray())
                // Getting "nioj" back proves that "join" went through the forwarded port to the
                // IDE socket and the reply came back.
                assertEquals("nioj", it.getInputStream().readNBytes(4).decodeToString())
            }
            // Joined after the exchange, so a failure on the IDE side would show before cleanup.
            remote.join()
        } finally {
            proxy.close()
            ide.close()
            scope.cancel()
        }
    }
}
