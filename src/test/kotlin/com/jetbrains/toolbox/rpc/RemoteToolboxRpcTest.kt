package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.agentNetworkApi.data.NetworkDataService
import com.jetbrains.toolbox.agentNetworkApiUtils.AgentNetworkApiInfoProvider
import com.jetbrains.toolbox.agentNetworkApiUtils.AgentNetworkApiInfoProvider.VersionNumber
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.settings.SelfSettings
import java.io.PipedInputStream
import java.io.PipedOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Clock
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.rpc.withService

class RemoteToolboxRpcTest {
    private val versions = object : AgentNetworkApiInfoProvider {
        override val version = VersionNumber(3)
        override val minimalVersion = VersionNumber(1)
    }

    private val exitTrigger = object : ExitTrigger {
        override fun beforeExit(block: suspend () -> Unit) {}
        override fun unregisterBeforeExitCallback(callback: suspend () -> Unit) {}
        override suspend fun exit(reason: String): Nothing = error("exit: $reason")
        override fun triggerExit(reason: String) {}
    }

    private val scheduler = object : BackgroundTaskScheduler {
        override fun runRepeatingTask(
            relaxedConnectionSchedule: BackgroundTaskScheduler.TaskSchedule,
            fastConnectionSchedule: BackgroundTaskScheduler.TaskSchedule,
            initialDelay: Duration,
            task: suspend () -> Unit,
        ): Job = Job()

        override suspend fun <T : Any> runUntilNotNull(
            backgroundSchedule: BackgroundTaskScheduler.TaskSchedule,
            foregroundSchedule: BackgroundTaskScheduler.TaskSchedule,
            initialDelay: Duration,
            task: suspend () -> T?,
        ): T = error("not used")

        override fun runAndSchedule(initialDelay: Duration, task: suspend () -> Unit): Job = Job()
    }

    @Test
    fun `the program calls an agent service over kRPC once the handshake passes`() = runBlocking {
        val toAgent = PipedOutputStream()
        val agentIn = PipedInputStream(toAgent, 1 shl 16)
        val toClient = PipedOutputStream()
        val clientIn = PipedInputStream(toClient, 1 shl 16)
        val stats = MutableStateFlow(TransportStatistics())
        val settings = MutableStateFlow(SelfSettings())
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val dialogs = fake<DialogManager> { _, _ -> error("no dialog") }
        val texts = object : NetworkDataService {
            override suspend fun getText(id: String) = "text of $id"
            override suspend fun getImage(id: String) = ByteArray(0)
        }
        try {
            val agent = RemoteToolboxServerImpl(
                listOf(ToolboxRPCFactory(NetworkDataService::class) { texts }),
                HandshakeProcedure(versions), exitTrigger, scope, settings, Clock.System, scheduler,
            )
            scope.launch { agent.serve(RemoteToolboxProcess("agent", agentIn, toClient, stats)) }
            val client = RemoteToolboxClientImpl(
                RemoteToolboxProcess("program", clientIn, toAgent, stats), false, HandshakeProcedure(versions),
                exitTrigger, false, settings, dialogs, Clock.System, scheduler, scope,
            )
            withTimeout(30_000) {
                val connected = assertIs<RpcConnectionResult.Success>(client.connect())
                assertEquals("text of greeting", connected.client.withService<NetworkDataService>().getText("greeting"))
            }
        } finally {
            scope.cancel()
        }
    }
}
