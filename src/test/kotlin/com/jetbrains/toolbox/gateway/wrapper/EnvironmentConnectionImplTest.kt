/*
 * Runs the real environment connection over in-memory pipes to check how failures of the RPC link
 * after the handshake surface. A helper wires the connection to a contents view whose agent
 * connection is the given pair of streams. It also supplies a client factory that builds the real
 * RPC client, and a raw-interfaces factory chosen by the caller. In the first test, the agent end
 * only answers the handshake and then closes its output. In the second, a real server serves the
 * link until the test closes its output. Both tests check the result, the agent state flow and the
 * error kept in the description flow.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApiUtils.AgentNetworkApiInfoProvider
import com.jetbrains.toolbox.agentNetworkApiUtils.AgentNetworkApiInfoProvider.VersionNumber
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnection
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.environments.AgentConnectionBasedEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.PortForwardingCapableEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.deploy.DeployProcess
import com.jetbrains.toolbox.gateway.deploy.ssh.SshToolboxAgentDeployer
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.rpc.HandshakeProcedure
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import com.jetbrains.toolbox.rpc.RemoteToolboxClientImpl
import com.jetbrains.toolbox.rpc.RemoteToolboxProcess
import com.jetbrains.toolbox.rpc.RemoteToolboxServerImpl
import com.jetbrains.toolbox.rpc.RpcTransportException
import com.jetbrains.toolbox.rpc.ToolboxKrpcClient
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.settings.SelfSettings
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.rpc.withService
import okio.FileSystem
import servers.AgentData
import servers.LocalAgent

class EnvironmentConnectionImplTest {
    /**
     * Shared by the client and the server handshakes, so both sides report the same current and
     * minimal version.
     */
    private val versions = object : AgentNetworkApiInfoProvider {
        override val version = VersionNumber(1)
        override val minimalVersion = VersionNumber(1)
    }

    /**
     * The IO dispatcher is used because a PipedInputStream read blocks its thread until data
     * arrives.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val agent = MutableStateFlow<AgentState>(StandardAgentState.Disconnected)
    private val description = MutableStateFlow<EnvironmentDescription>(EnvironmentDescription.General(null))
    /**
     * Calls whose name starts with runRepeatingTask get a fresh Job back; any other call fails the
     * test with its name.
     */
    private val scheduler = fake<BackgroundTaskScheduler> { name, _ ->
        // The transport's slow-message check, which these tests do not run.
        if (name.startsWith("runRepeatingTask")) Job() else error("unexpected call $name")
    }

    /** The program's connection to an agent that it reads from [programIn] and writes to on [toAgent]. */
    private fun connection(programIn: InputStream, toAgent: OutputStream, interfaces: RawInterfacesFactory): EnvironmentConnectionImpl {
        // The view hands out the given streams as the agent connection whatever the redeploy flag
        // is, and its handle's close does nothing, so the pipes stay open until the test closes
        // them.
        val view = object : AgentConnectionBasedEnvironmentContentsView, PortForwardingCapableEnvironmentContentsView {
            override suspend fun getHostTunnelConnector() = fake<HostTunnelConnector>()
            override suspend fun getAgentConnectionHandle(redeploy: Boolean) = object : AgentConnectionHandle {
                override suspend fun getAgentConnection() = object : AgentConnection {
                    override val input = programIn
                    override val output = toAgent
                }
                override fun close() {}
            }
        }
        // Builds the real RPC client over the process the connection opens, with the shared
        // versions, scheduler and scope; its exit trigger answers beforeExit and
        // unregisterBeforeExitCallback with Unit.
        val clients = object : RemoteToolboxClientFactory {
            override fun create(jsonRpcProcess: RemoteToolboxProcess, supportsRedeploy: Boolean, scope: CoroutineScope) =
                RemoteToolboxClientImpl(jsonRpcProcess, supportsRedeploy, HandshakeProcedure(versions),
                    fake<ExitTrigger>("beforeExit" to Unit, "unregisterBeforeExitCallback" to Unit), false,
                    MutableStateFlow(SelfSettings()), fake(), Clock.System, scheduler, scope)
        }
        // The connection reports through the shared agent and description flows, which is where
        // the tests read its progress.
        return EnvironmentConnectionImpl(
            fake<DevEnvironment>("getId" to DevEnvironmentId(DevEnvironmentProviderId("ssh"), "box")), emptyList(), view,
            agent, description, DeploymentTarget.AUTO, false, scope,
            DeployProcess(SshToolboxAgentDeployer(FileSystem.SYSTEM, fake(), fake()), scope), clients, interfaces,
            fake<StatisticsManager>("getLogger" to FeatureUsageLogger(1, "session", "1.0", 0) {}), fake(),
        )
    }

    @Test
    fun `an attempt whose RPC connection fails after the handshake ends as Error with that failure`() = runBlocking<Unit> {
        // Two pipes make a duplex link: what the program writes to toAgent is read from agentIn,
        // and what the agent writes to toProgram is read from programIn. The buffers of 1 shl 16 =
        // 65536 bytes let a writer run that far ahead of its reader before it blocks.
        val toAgent = PipedOutputStream()
        val agentIn = PipedInputStream(toAgent, 1 shl 16)
        val toProgram = PipedOutputStream()
        val programIn = PipedInputStream(toProgram, 1 shl 16)
        // The agent passes the handshake, then its side of the connection ends.
        scope.launch { HandshakeProcedure(versions).serverPart(agentIn.bufferedReader(), toProgram.bufferedWriter()); toProgram.close() }
        val connection = connection(programIn, toAgent, fake<RawInterfacesFactory>())
        try {
            // withTimeout bounds the wait at 60 000 ms, so a hang fails the test with a timeout
            // instead of blocking it.
            assertEquals(ConnectionResult.Fatal, withTimeout(60_000) { connection.result.await() })
            assertEquals(StandardAgentState.Error, agent.value)
            // The cast fails the test if the description is of another kind; the error kept in it
            // must be the transport exception.
            assertIs<RpcTransportException>((description.value as EnvironmentDescription.Error).error)
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun `a made connection whose agent goes away ends as Error with the failure`() = runBlocking<Unit> {
        val toAgent = PipedOutputStream()
        val agentIn = PipedInputStream(toAgent, 1 shl 16)
        val toProgram = PipedOutputStream()
        val programIn = PipedInputStream(toProgram, 1 shl 16)
        // The agent has its own scope, so its coroutines are cancelled apart from the program's.
        val agentScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // The agent side runs the real server with the same versions, so both the handshake and
        // the RPC calls after it cross the pipes.
        val server = RemoteToolboxServerImpl(
            LocalAgent(AgentData("/apps", emptyList(), emptyList())).factories, HandshakeProcedure(versions),
            fake<ExitTrigger>("beforeExit" to Unit, "unregisterBeforeExitCallback" to Unit), agentScope,
            MutableStateFlow(SelfSettings()), Clock.System, scheduler,
        )
        // The server reads from agentIn and writes to toProgram, the opposite ends from the
        // program's.
        agentScope.launch { server.serve(RemoteToolboxProcess("agent", agentIn, toProgram, MutableStateFlow(TransportStatistics()))) }
        // The program's raw interfaces: here only the settings service, which the connection asks for the agent's system.
        val connection = connection(programIn, toAgent, fake { _, args ->
            fake<RawInterfaces>("getSettingsService" to (args[1] as ToolboxKrpcClient).withService<SettingsService>())
        })
        try {
            // With a full server behind the pipes, the attempt ends in Success and the state is
            // Connected.
            assertIs<ConnectionResult.Success>(withTimeout(60_000) { connection.result.await() })
            assertEquals(StandardAgentState.Connected, agent.value)
            toProgram.close() // the agent is killed: its side of the connection ends
            // The loss happens after the result was delivered, so the test waits on the state flow
            // rather than on the result; first returns as soon as Error appears.
            withTimeout(60_000) { agent.first { it == StandardAgentState.Error } }
            // The description now holds the transport exception raised by the ended link.
            assertIs<RpcTransportException>((description.value as EnvironmentDescription.Error).error)
        } finally {
            // Both scopes, the program's and the agent's, are cancelled whether the checks pass or
            // fail.
            scope.cancel()
            agentScope.cancel()
        }
    }
}
