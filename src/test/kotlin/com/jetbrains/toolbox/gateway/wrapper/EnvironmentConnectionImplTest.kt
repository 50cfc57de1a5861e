package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.ExitTrigger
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
import com.jetbrains.toolbox.rpc.RpcTransportException
import com.jetbrains.toolbox.settings.SelfSettings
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem

class EnvironmentConnectionImplTest {
    private val versions = object : AgentNetworkApiInfoProvider {
        override val version = VersionNumber(1)
        override val minimalVersion = VersionNumber(1)
    }

    @Test
    fun `an attempt whose RPC connection fails after the handshake ends as Error with that failure`() = runBlocking<Unit> {
        val toAgent = PipedOutputStream()
        val agentIn = PipedInputStream(toAgent, 1 shl 16)
        val toProgram = PipedOutputStream()
        val programIn = PipedInputStream(toProgram, 1 shl 16)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // The agent passes the handshake, then its side of the connection ends.
        scope.launch { HandshakeProcedure(versions).serverPart(agentIn.bufferedReader(), toProgram.bufferedWriter()); toProgram.close() }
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
        val clients = object : RemoteToolboxClientFactory {
            override fun create(jsonRpcProcess: RemoteToolboxProcess, supportsRedeploy: Boolean, scope: CoroutineScope) =
                RemoteToolboxClientImpl(jsonRpcProcess, supportsRedeploy, HandshakeProcedure(versions),
                    fake<ExitTrigger>("beforeExit" to Unit, "unregisterBeforeExitCallback" to Unit), false,
                    MutableStateFlow(SelfSettings()), fake(), Clock.System, fake<BackgroundTaskScheduler> { name, _ ->
                    // The transport's slow-message check, which this test does not run.
                    if (name.startsWith("runRepeatingTask")) Job() else error("unexpected call $name")
                }, scope)
        }
        val agent = MutableStateFlow<AgentState>(StandardAgentState.Disconnected)
        val description = MutableStateFlow<EnvironmentDescription>(EnvironmentDescription.General(null))
        val connection = EnvironmentConnectionImpl(
            fake<DevEnvironment>("getId" to DevEnvironmentId(DevEnvironmentProviderId("ssh"), "box")), emptyList(), view,
            agent, description, DeploymentTarget.AUTO, false, scope,
            DeployProcess(SshToolboxAgentDeployer(FileSystem.SYSTEM, fake(), fake()), scope), clients, fake<RawInterfacesFactory>(),
            fake<StatisticsManager>("getLogger" to FeatureUsageLogger(1, "session", "1.0", 0) {}), fake(),
        )
        try {
            assertEquals(ConnectionResult.Fatal, withTimeout(60_000) { connection.result.await() })
            assertEquals(StandardAgentState.Error, agent.value)
            assertIs<RpcTransportException>((description.value as EnvironmentDescription.Error).error)
        } finally {
            scope.cancel()
        }
    }
}
