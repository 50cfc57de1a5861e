/*
 * Runs agent deployment end to end on this machine. Every ssh command runs in the local shell with
 * a temporary home, and the loopback SOCKS proxy serves as the ssh dynamic forward. The agent
 * archive is a tar of a shell script that prints connection details and then sleeps. One test
 * deploys directly and reads what the agent connection sends first; one drives a whole environment
 * connection until its RPC client factory throws; one gives details without a listen address and
 * expects DeployError. Every started process goes into a shared list, so each test can close them
 * in its finally block.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.app.daemon.openssh.SshConnection
import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.SshProcess
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshProcessImpl
import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.deploy.DistributionInfo
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.environments.SshEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.error.DeployError
import com.jetbrains.toolbox.gateway.ssh.SshClient
import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import com.jetbrains.toolbox.gateway.wrapper.EnvironmentConnectionImpl
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import com.jetbrains.toolbox.rpc.RemoteToolboxProcess
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.gateway.LocalSocksProxy
import com.jetbrains.toolbox.gateway.deploy.ssh.SshToolboxAgentDeployer
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.network.DownloadManager
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import org.junit.jupiter.api.io.TempDir

class DeployProcessTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Copy-on-write list, because processes are added from coroutines while the finally blocks
     * iterate over it.
     */
    private val processes = CopyOnWriteArrayList<SshProcess>()

    /** Runs each "remote" command with this machine's shell, [home] as the host's home folder and [socksPort] as its `-D` forward. */
    private fun localHost(home: Path, socksPort: Int, scope: CoroutineScope) = object : SshConnection {
        override val sshConnectionId = SshConnectionId("local")
        override suspend fun executeCommand(command: Array<String>, redirectStderrToStdout: Boolean, allocateDynamicProxy: Boolean, allocatePty: Boolean): SshProcess {
            // The command words are joined with spaces and passed to sh -c, so the shell
            // interprets the whole command line.
            val builder = ProcessBuilder("sh", "-c", command.joinToString(" ")).redirectErrorStream(redirectStderrToStdout)
            // XDG_CACHE_HOME is removed so the cache lands under HOME; the first test then checks
            // the install under home/.cache.
            builder.environment().apply { put("HOME", home.toString()); remove("XDG_CACHE_HOME") }
            // The proxy port is passed only when the command asks for a dynamic forward, and null
            // otherwise.
            return OpenSshProcessImpl("local", command, socksPort.takeIf { allocateDynamicProxy }, emptyList(), builder, null, scope).also { processes += it }
        }
    }

    /** An agent archive whose agent reports [details] (by default [agentPort] and token "secret"), and a provider that hands it out. */
    private fun agentDistribution(
        agentPort: ServerSocket,
        details: String = "{\"rpcListenOn\":{\"type\":\"tcp\",\"address\":\"127.0.0.1\",\"port\":${agentPort.localPort}},\"authToken\":\"secret\"}",
    ): AgentDistributionProvider {
        // The build folder gets bin and an empty jbr folder before it is packed.
        val build = dir.resolve("build").also { it.resolve("bin").createDirectories(); it.resolve("jbr").createDirectories() }
        // The script exits 0 at once for --version. For any other call it prints the details line
        // and sleeps 30 seconds, so the agent is still running while the test connects.
        build.resolve("bin/toolbox-cli").writeText(
            "#!/bin/sh\n[ \"$1\" = --version ] && exit 0\n" +
            "echo 'CONNECTION DETAILS $details'\nsleep 30\n"
        )
        build.resolve("bin/toolbox-cli").toFile().setExecutable(true)
        val archive = dir.resolve("agent.tar.gz")
        // tar must exit 0. The -C option packs the contents of build with paths relative to it.
        assertEquals(0, ProcessBuilder("tar", "-czf", archive.toString(), "-C", build.toString(), ".").start().waitFor())
        return object : AgentDistributionProvider {
            // Every OS and arch gets the same local file URI. No JRE is offered, and build "1.0"
            // appears in the install path checked below.
            override suspend fun getAgentDistribution(os: OS, arch: Arch, jreIncluded: Boolean) = DistributionInfo(archive.toUri(), null)
            override suspend fun getJreDistribution(os: OS, arch: Arch): DistributionInfo? = null
            override suspend fun getAgentBuild(os: OS, arch: Arch) = "1.0"
        }
    }

    /**
     * The download manager fake throws with the method's name on any call, so a deployment that
     * uses it fails.
     */
    private fun deployProcess(agentPort: ServerSocket, scope: CoroutineScope, agent: AgentDistributionProvider = agentDistribution(agentPort)) =
        DeployProcess(SshToolboxAgentDeployer(FileSystem.SYSTEM, agent, fake<DownloadManager> { name, _ -> error(name) }), scope)

    @Test
    fun `the agent is uploaded, unpacked and started, and its port is reached through the SSH forward with its token first`() = runBlocking {
        // A loopback socket with backlog 1 acts as the agent's RPC port; its number goes into the
        // connection details.
        val agentPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val home = dir.resolve("home").createDirectories()
        val proxy = LocalSocksProxy()
        try {
            val inputs = DeployProcess.DeploymentInputs(
                "env", localHost(home, proxy.port, scope), MutableStateFlow<AgentState>(StandardAgentState.Connecting),
                MutableStateFlow<EnvironmentDescription>(EnvironmentDescription.General(notr(""))), DeploymentSettings(), false,
            )
            // Returns once the agent has been uploaded, unpacked and started, allowing up to 60
            // seconds.
            val deployed = withTimeout(60_000) { deployProcess(agentPort, scope).startDeploy(inputs, scope.coroutineContext) }
            assertTrue(home.resolve(".cache/JetBrains/ToolboxAgent/1.0/bin/toolbox-cli").exists())

            // The agent side reads one line and writes it back in upper case, so the reply shows
            // what the connection sent first.
            val agent = thread { agentPort.accept().use { it.getOutputStream().write(it.getInputStream().bufferedReader().readLine().uppercase().toByteArray()) } }
            val connection = withTimeout(30_000) { deployed.agentConnectionHandle.getAgentConnection() }
            // Reading SECRET back proves the token "secret" was the first line sent over the
            // forwarded connection. runInterruptible lets the blocking read be interrupted if the
            // coroutine is cancelled.
            assertEquals("SECRET", runInterruptible { connection.input.readNBytes(6).decodeToString() })
            agent.join()
        } finally {
            // The recorded processes are closed forcefully, then the proxy, the agent port and the
            // scope.
            processes.forEach { it.close(forcefully = true) }
            proxy.close()
            agentPort.close()
            scope.cancel()
        }
    }

    @Test
    fun `connecting to an SSH environment deploys the agent and goes on to the RPC handshake while the agent runs`() = runBlocking {
        val agentPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val proxy = LocalSocksProxy()
        val host = localHost(dir.resolve("home").createDirectories(), proxy.port, scope)
        val view = object : SshEnvironmentContentsView {
            override val deploymentSettings = DeploymentSettings()
            override suspend fun getConnectionInfo() = Endpoint("box")
        }
        // The factory always throws "RPC attempt", so reaching it ends the connection with that
        // message.
        val rpcAttempts = object : RemoteToolboxClientFactory {
            override fun create(jsonRpcProcess: RemoteToolboxProcess, supportsRedeploy: Boolean, scope: CoroutineScope) = error("RPC attempt")
        }
        // Every connect returns the local host, whatever the environment id and connection info.
        val sshClient = object : SshClient {
            override suspend fun connect(devEnvironmentId: DevEnvironmentId, sshConnectionInfo: SshConnectionInfo) = host
        }
        val description = MutableStateFlow<EnvironmentDescription>(EnvironmentDescription.General(null))
        // Only getId of the environment and getLogger of the statistics manager are given; the raw
        // interfaces factory is a bare fake.
        val connection = EnvironmentConnectionImpl(
            fake<DevEnvironment>("getId" to DevEnvironmentId(DevEnvironmentProviderId("ssh"), "box")), emptyList(), view,
            MutableStateFlow<AgentState>(StandardAgentState.Disconnected), description,
            DeploymentTarget.AUTO, false, scope, deployProcess(agentPort, scope), rpcAttempts, fake<RawInterfacesFactory>(),
            fake<StatisticsManager>("getLogger" to FeatureUsageLogger(1, "session", "1.0", 0) {}), sshClient,
        )
        // Accepts one connection on the agent port and reads one byte. Failures, such as closing
        // the port while accept waits, are swallowed so join returns.
        val agent = thread { runCatching { agentPort.accept().use { it.getInputStream().read() } } }
        try {
            // Waits up to 60 seconds for the connection attempt to end.
            withTimeout(60_000) { connection.result.await() }
            // The factory's message in the error description proves that deployment got as far as
            // creating the RPC client.
            assertEquals("RPC attempt", (description.value as? EnvironmentDescription.Error)?.error?.message)
        } finally {
            // The connection is cancelled before the processes, proxy and port are closed.
            connection.cancel()
            processes.forEach { it.close(forcefully = true) }
            proxy.close()
            agentPort.close()
            // Joined after the port is closed, which ends a pending accept.
            agent.join()
            scope.cancel()
        }
    }

    @Test
    fun `an agent whose connection details lack a field fails the deployment at once instead of leaving it waiting`() = runBlocking<Unit> {
        val agentPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val proxy = LocalSocksProxy()
        try {
            val inputs = DeployProcess.DeploymentInputs(
                "env", localHost(dir.resolve("home").createDirectories(), proxy.port, scope), MutableStateFlow<AgentState>(StandardAgentState.Connecting),
                MutableStateFlow<EnvironmentDescription>(EnvironmentDescription.General(notr(""))), DeploymentSettings(), false,
            )
            // The details hold only the token and no rpcListenOn entry.
            val deploy = deployProcess(agentPort, scope, agentDistribution(agentPort, details = "{\"authToken\":\"secret\"}"))
            // The deploy call itself must throw DeployError. A timeout would throw a different
            // exception type and fail the assertion.
            assertFailsWith<DeployError> { withTimeout(60_000) { deploy.startDeploy(inputs, scope.coroutineContext) } }
        } finally {
            processes.forEach { it.close(forcefully = true) }
            proxy.close()
            agentPort.close()
            scope.cancel()
        }
    }
}
