package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.agentNetworkApi.data.NetworkDataService
import com.jetbrains.toolbox.agentNetworkApiUtils.AgentNetworkApiInfoProvider
import com.jetbrains.toolbox.agentNetworkApi.projects.ProjectManipulationService
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.project.RemoteProjectCache
import com.jetbrains.toolbox.gateway.project.RemoteProjectDetector
import com.jetbrains.toolbox.gateway.project.RemoteProjectSource
import com.jetbrains.toolbox.gateway.project.RemoteToolLaunchMethodUpdater
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import java.nio.file.Files
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import com.jetbrains.toolbox.agentNetworkApiUtils.AgentNetworkApiInfoProvider.VersionNumber
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.impl.RemoteDataManagerImpl
import com.jetbrains.toolbox.gateway.impl.RemoteToolSettingsManager
import com.jetbrains.toolbox.gateway.impl.RemoteToolStateManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Clock
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineExceptionHandler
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
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.rpc.withService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolSettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.air.AirManager
import com.jetbrains.toolbox.air.AirProtocolHandler
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.impl.RemoteToolLaunchHelper
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.jbclient.JBClientManager
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.joinAll
import servers.AgentData
import servers.InstalledTool
import servers.LocalAgent
import servers.OfferedTool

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

    /** Serves [factories] as the agent and connects the program's client to it, both over pipes, in [scope]. */
    private suspend fun connect(factories: List<ToolboxRPCFactory<*>>, scope: CoroutineScope): ToolboxKrpcClient {
        val toAgent = PipedOutputStream()
        val agentIn = PipedInputStream(toAgent, 1 shl 16)
        val toClient = PipedOutputStream()
        val clientIn = PipedInputStream(toClient, 1 shl 16)
        val stats = MutableStateFlow(TransportStatistics())
        val settings = MutableStateFlow(SelfSettings())
        val dialogs = fake<DialogManager> { _, _ -> error("no dialog") }
        val agent = RemoteToolboxServerImpl(factories, HandshakeProcedure(versions), exitTrigger, scope, settings, Clock.System, scheduler)
        scope.launch { agent.serve(RemoteToolboxProcess("agent", agentIn, toClient, stats)) }
        val client = RemoteToolboxClientImpl(
            RemoteToolboxProcess("program", clientIn, toAgent, stats), false, HandshakeProcedure(versions),
            exitTrigger, false, settings, dialogs, Clock.System, scheduler, scope,
        )
        return assertIs<RpcConnectionResult.Success>(client.connect()).client
    }

    @Test
    fun `the program calls an agent service over kRPC once the handshake passes`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val texts = object : NetworkDataService {
            override suspend fun getText(id: String) = "text of $id"
            override suspend fun getImage(id: String) = ByteArray(0)
        }
        try {
            withTimeout(30_000) {
                val client = connect(listOf(ToolboxRPCFactory(NetworkDataService::class) { texts }), scope)
                assertEquals("text of greeting", client.withService<NetworkDataService>().getText("greeting"))
            }
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun `an environment lists the agent's tools, and a tool it installs joins its installed tools and their settings`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val build = BuildNumber("252.25557.178")
        val agent = LocalAgent(AgentData("/apps", listOf(
            OfferedTool(ToolId("IDEA-U"), "IntelliJ IDEA", "IU", "2025.2.1", BuildNumber("252.25557.131"), description = "For Kotlin."),
            OfferedTool(ToolId("PyCharm-P"), "PyCharm", "PY", "2025.2.1", build),
        ), listOf(InstalledTool("idea", ToolId("IDEA-U"), "2025.2.1", BuildNumber("252.25557.131")))))
        val counterparts = fake<ToolCounterpartManager>(
            "getModel" to MutableStateFlow(emptyMap<ChannelId, ChannelState>()), "install" to (true to ChannelId("client")),
        ) { name, _ -> if (name.startsWith("findTool")) null else error("unexpected call $name") } // no local counterpart
        try {
            withTimeout(30_000) {
                val rpc = connect(agent.factories, scope)
                val tools = RemoteToolStateManager(
                    rpc.withService(), rpc.withService(), RemoteDataManagerImpl(rpc.withService(), scope, fake()), counterparts,
                    MutableStateFlow(I18n(Locale.ENGLISH)), CoroutineExceptionHandler { _, _ -> }, scope,
                )
                val settings = RemoteToolSettingsManager.safe(
                    DevEnvironmentId(DevEnvironmentProviderId("ssh"), "box"), rpc.withService(), rpc.withService(),
                    rpc.withService(), counterparts, fake(), fake(), scope,
                )
                assertEquals(
                    listOf("IntelliJ IDEA" to "For Kotlin.", "PyCharm" to ""),
                    tools.getAvailableToolsList().value.tools.map { it.name to it.description },
                )
                tools.install(ToolId("PyCharm-P"), "2025.2.1", build, false)
                val installed = tools.getOrderedTools(null).first { it.size == 2 }.last()
                assertEquals(ToolId("PyCharm-P") to build, installed.second.toolId to installed.second.buildNumber)
                assertEquals(setOf(ChannelId("idea"), installed.first), settings.getCompactSettings().value.keys)
            }
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun `an environment lists the agent's projects, each opened by the tools that list it, and keeps them in the cache`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val agent = LocalAgent(AgentData("/apps", emptyList(), listOf(
            InstalledTool("idea", ToolId("IDEA-U"), "2025.2.1", BuildNumber("252.25557.131"), projects = listOf("/home/dev/hello")),
        )))
        val cache = RemoteProjectCache(Files.createTempDirectory("remote-projects").toOkioPath() / "remote_projects.json", FileSystem.SYSTEM)
        try {
            withTimeout(30_000) {
                val rpc = connect(agent.factories, scope)
                val rawInterfaces = fake<RawInterfaces>("getProjectManipulationService" to rpc.withService<ProjectManipulationService>())
                val environment = fake<DevEnvironment>(
                    "getId" to DevEnvironmentId(DevEnvironmentProviderId("ssh"), "box"), "getRawInterfaces" to MutableStateFlow(rawInterfaces),
                )
                val provider = fake<DevEnvironmentProvider>("getEnvironments" to MutableStateFlow(listOf(environment)))
                val source = RemoteProjectSource(fake("getProviders" to MutableStateFlow(listOf(provider))), cache, scope)
                val project = assertIs<RemoteProject>(RemoteProjectDetector(source).state.first { it.isNotEmpty() }.single().project)
                assertEquals(listOf("ssh:box", "hello", listOf("/home/dev/hello")), listOf(project.environmentId, project.name, project.paths))
                val methods = RemoteToolLaunchMethodUpdater(source, scope).getProjectLaunchMethods(source.projects.value)
                assertEquals(listOf(ChannelId("idea")), methods.getValue(project.id).map { (it.launchMethod as RemoteToolLaunchMethod).channelId })
                assertEquals(source.projects.value, cache.load())
            }
        } finally {
            scope.cancel()
        }
    }

    /** The program's tool state manager of an environment whose agent is [rpc], with no local counterparts. */
    private fun toolStateManager(rpc: ToolboxKrpcClient, scope: CoroutineScope): RemoteToolStateManager {
        val counterparts = fake<ToolCounterpartManager>("getModel" to MutableStateFlow(emptyMap<ChannelId, ChannelState>())) { name, _ ->
            if (name.startsWith("findTool")) null else error("unexpected call $name")
        }
        return RemoteToolStateManager(
            rpc.withService(), rpc.withService(), RemoteDataManagerImpl(rpc.withService(), scope, fake()), counterparts,
            MutableStateFlow(I18n(Locale.ENGLISH)), CoroutineExceptionHandler { _, _ -> }, scope,
        )
    }

    @Test
    fun `a tool the agent fails to launch fails with the agent's reason`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val agent = LocalAgent(AgentData("/apps", emptyList(), listOf(InstalledTool("idea", ToolId("IDEA-U"), "2025.2.1", BuildNumber("252.25557.131")))))
        try {
            withTimeout(30_000) {
                val rpc = connect(agent.factories, scope)
                val id = DevEnvironmentId(DevEnvironmentProviderId("ssh"), "box")
                val launcher = RemoteToolLaunchHelper(
                    rpc.withService(), rpc.withService(), toolStateManager(rpc, scope), fake(),
                    AirProtocolHandler(fake(), fake(), AirManager(fake(), fake()), fake(), fake(), fake(), fake(), I18n(Locale.ENGLISH)), fake(),
                    HostConnectionMethods(id, MutableStateFlow("box"), MutableStateFlow(null), fake(), fake(), JBClientManager(fake(), fake(), fake(), scope),
                        fake(), fake(), ClientConnectionTracker(fake(), fake(), fake()), fake(), fake(), scope),
                    ToolToConnectionAssociationManager.ToolToConnectionAssociation(scope), scope,
                )
                val failure = assertFailsWith<IllegalStateException> {
                    launcher.launchRemoveDevTool(ChannelId("idea"), "/home/dev/shop", null, { _, _, _ -> }, { _, _, _, _ -> })
                }
                assertEquals("The agent stand-in starts no IDE (IDEA-U with /home/dev/shop)", failure.message)
            }
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun `a display name typed key by key reaches the agent in the order of the keys`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val names = mutableListOf<String?>()
        val secondKey = CompletableDeferred<Unit>()
        // The agent is still at work on the first key when the second one comes, if it comes before that work is done.
        val toolSettings = object : ToolSettingsService by fake() {
            override suspend fun setCustomName(channelId: RemoteChannelId, value: String?) {
                if (value == "Work cop") withTimeoutOrNull(2_000) { secondKey.await() }
                synchronized(names) { names += value }
                if (value == "Work copy") secondKey.complete(Unit)
            }
        }
        try {
            withTimeout(30_000) {
                val rpc = connect(listOf(ToolboxRPCFactory(ToolSettingsService::class) { toolSettings }), scope)
                val settings = RemoteToolSettingsManager.safe(
                    DevEnvironmentId(DevEnvironmentProviderId("ssh"), "box"), rpc.withService(), rpc.withService(),
                    rpc.withService(), fake(), fake(), fake(), scope,
                )
                val keys = listOf("Work cop", "Work copy").map { name ->
                    scope.launch(start = CoroutineStart.UNDISPATCHED) { settings.setCustomName(ChannelId("idea"), name) }
                }
                keys.joinAll()
                assertEquals(listOf<String?>("Work cop", "Work copy"), names)
            }
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun `an available tool's versions on an environment are the builds its agent offers`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val agent = LocalAgent(AgentData("/apps", listOf(OfferedTool(ToolId("PyCharm-P"), "PyCharm", "PY", "2025.2.1", BuildNumber("252.25557.178")))))
        try {
            withTimeout(30_000) {
                val versions = toolStateManager(connect(agent.factories, scope), scope).getAvailableVersions(ToolId("PyCharm-P")).value.versions
                assertEquals(listOf("2025.2.1" to BuildNumber("252.25557.178")), versions.map { it.versionName to it.latestBuild?.id })
            }
        } finally {
            scope.cancel()
        }
    }
}
