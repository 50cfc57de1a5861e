/*
 * Runs the program's kRPC client against a RemoteToolboxServerImpl agent over in-memory pipes, and
 * checks whole flows end to end. The connect helper starts the agent's serve loop in the test's
 * scope, runs the handshake and returns a client. Each test then wraps that client's services in
 * the real managers: data, tool state, tool settings and the Koin-built project manager. Each test
 * owns a SupervisorJob scope on Dispatchers.IO, bounds its work with a 30-second timeout and
 * cancels the scope in finally, which also stops the agent's serve coroutine.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.agentNetworkApi.data.NetworkDataService
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.projects.ProjectManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolSettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApiUtils.AgentNetworkApiInfoProvider
import com.jetbrains.toolbox.agentNetworkApiUtils.AgentNetworkApiInfoProvider.VersionNumber
import com.jetbrains.toolbox.air.AirManager
import com.jetbrains.toolbox.air.AirProtocolHandler
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.RemoteToolLaunchManager
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.gatewayEnvironmentsModule
import com.jetbrains.toolbox.gateway.gatewayRemoteModule
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.impl.RemoteDataManagerImpl
import com.jetbrains.toolbox.gateway.impl.RemoteToolLaunchHelperFactory
import com.jetbrains.toolbox.gateway.impl.RemoteToolLaunchManagerFactory
import com.jetbrains.toolbox.gateway.impl.RemoteToolSettingsManager
import com.jetbrains.toolbox.gateway.impl.RemoteToolStateManager
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethodsFactory
import com.jetbrains.toolbox.gateway.project.RemoteProjectCache
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.jbclient.JBClientManager
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.projectModule
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolsVersionEvent
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.nio.file.Files
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.time.Clock
import kotlin.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.rpc.withService
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import servers.AgentData
import servers.InstalledTool
import servers.LocalAgent
import servers.OfferedTool

class RemoteToolboxRpcTest {
    /**
     * Both sides use these same numbers, 3 and minimum 1, so the handshake always passes.
     */
    private val versions = object : AgentNetworkApiInfoProvider {
        override val version = VersionNumber(3)
        override val minimalVersion = VersionNumber(1)
    }

    /**
     * An exit attempt throws, carrying the exit reason, instead of ending the process, so an
     * unexpected exit fails the test.
     */
    private val exitTrigger = object : ExitTrigger {
        override fun beforeExit(block: suspend () -> Unit) {}
        override fun unregisterBeforeExitCallback(callback: suspend () -> Unit) {}
        override suspend fun exit(reason: String): Nothing = error("exit: $reason")
        override fun triggerExit(reason: String) {}
    }

    /**
     * Never runs a scheduled task: the repeating and scheduled variants return a new, unstarted
     * Job, and runUntilNotNull throws if it is ever reached.
     */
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
        // Each pipe holds 1 shl 16 = 65536 bytes instead of the default 1024, so larger messages
        // fit without the writer blocking as often on a full buffer.
        val agentIn = PipedInputStream(toAgent, 1 shl 16)
        val toClient = PipedOutputStream()
        val clientIn = PipedInputStream(toClient, 1 shl 16)
        // One statistics flow and one settings flow are shared by both ends.
        val stats = MutableStateFlow(TransportStatistics())
        val settings = MutableStateFlow(SelfSettings())
        // Any dialog request throws, so a test fails if the connection tries to ask the user
        // anything.
        val dialogs = fake<DialogManager> { _, _ -> error("no dialog") }
        val agent = RemoteToolboxServerImpl(factories, HandshakeProcedure(versions), exitTrigger, scope, settings, Clock.System, scheduler)
        // serve is launched rather than awaited, so the agent answers the handshake while
        // client.connect runs below on the same scope.
        scope.launch { agent.serve(RemoteToolboxProcess("agent", agentIn, toClient, stats)) }
        val client = RemoteToolboxClientImpl(
            RemoteToolboxProcess("program", clientIn, toAgent, stats), false, HandshakeProcedure(versions),
            exitTrigger, false, settings, dialogs, Clock.System, scheduler, scope,
        )
        // Any result other than Success fails the test here, before a service is called.
        return assertIs<RpcConnectionResult.Success>(client.connect()).client
    }

    @Test
    fun `the program calls an agent service over kRPC once the handshake passes`() = runBlocking {
        // SupervisorJob keeps one failed child from cancelling the agent's serve loop, and
        // Dispatchers.IO gives the blocking pipe reads threads of their own.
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
    fun `a text the agent failed to send once is asked for again on the next request`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        var calls = 0
        val texts = object : NetworkDataService {
            // calls++ returns the old value, so the first call sees 0 and throws, and every later
            // call sees 1 or more and returns the text.
            override suspend fun getText(id: String) = if (calls++ == 0) throw IOException("connection reset") else "text of $id"
            override suspend fun getImage(id: String) = ByteArray(0)
        }
        try {
            withTimeout(30_000) {
                val client = connect(listOf(ToolboxRPCFactory(NetworkDataService::class) { texts }), scope)
                val data = RemoteDataManagerImpl(client.withService(), scope, fake())
                val id = DataIdDto.TextIdDto("greeting")
                // The first request fails because the agent's first answer was an IOException.
                assertFails { data.getAll(listOf(id)) }
                // The second request for the same id gets the text, so the failure was not kept as
                // the id's value.
                assertEquals("text of greeting", data.getAll(listOf(id))[id])
            }
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun `an environment lists the agent's tools, and a tool it installs joins its installed tools and their settings`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val build = BuildNumber("252.25557.178")
        // Offers IDEA-U and PyCharm-P, and already has IDEA-U installed under channel "idea".
        val agent = LocalAgent(AgentData("/apps", listOf(
            OfferedTool(ToolId("IDEA-U"), "IntelliJ IDEA", "IU", "2025.2.1", BuildNumber("252.25557.131"), description = "For Kotlin."),
            OfferedTool(ToolId("PyCharm-P"), "PyCharm", "PY", "2025.2.1", build),
        ), listOf(InstalledTool("idea", ToolId("IDEA-U"), "2025.2.1", BuildNumber("252.25557.131")))))
        // The counterpart manager reports no local tools: getModel is empty, install answers
        // (true, ChannelId("client")), findTool* calls return null, and any other call throws.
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
                // PyCharm's offer has no description and is listed with "", not null.
                assertEquals(
                    listOf("IntelliJ IDEA" to "For Kotlin.", "PyCharm" to ""),
                    tools.getAvailableToolsList().value.tools.map { it.name to it.description },
                )
                tools.install(ToolId("PyCharm-P"), "2025.2.1", build, false)
                // Waits until the ordered list holds two entries, the existing idea channel and
                // the new install. It takes the last entry, whose first is the new channel id and
                // whose second carries the tool id and build.
                val installed = tools.getOrderedTools(null).first { it.size == 2 }.last()
                assertEquals(ToolId("PyCharm-P") to build, installed.second.toolId to installed.second.buildNumber)
                // The compact settings are keyed by channel, and must now hold both the original
                // "idea" channel and the channel created by the install.
                assertEquals(setOf(ChannelId("idea"), installed.first), settings.getCompactSettings().value.keys)
            }
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun `the program's project manager lists an environment's projects from its agent and opens one there with the tool that lists it`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // Offers nothing and has one installed IDEA-U that lists one project, /home/dev/hello.
        val agent = LocalAgent(AgentData("/apps", emptyList(), listOf(
            InstalledTool("idea", ToolId("IDEA-U"), "2025.2.1", BuildNumber("252.25557.131"), projects = listOf("/home/dev/hello")),
        )))
        val id = DevEnvironmentId(DevEnvironmentProviderId("ssh"), "box")
        // RemoteProjectCache writes under this directory, which WellKnownPaths reports as the
        // Toolbox cache location.
        val cacheDir = Files.createTempDirectory("remote-projects").toOkioPath()
        val i18n = I18n(Locale.ENGLISH)
        try {
            withTimeout(30_000) {
                val rpc = connect(agent.factories, scope)
                val counterparts = fake<ToolCounterpartManager>("getModel" to MutableStateFlow(emptyMap<ChannelId, ChannelState>())) { name, _ ->
                    if (name.startsWith("findTool")) null else error("unexpected call $name")
                }
                // Hands the project layer the agent's project, launcher and tool services, a
                // RemoteToolStateManager built over the same client, and the test's scope.
                val rawInterfaces = fake<RawInterfaces>(
                    "getProjectManipulationService" to rpc.withService<ProjectManipulationService>(),
                    "getToolLauncherService" to rpc.withService<ToolLauncherService>(),
                    "getRemoteToolService" to rpc.withService<ToolManipulationService>(),
                    "getToolStateManager" to RemoteToolStateManager(
                        rpc.withService(), rpc.withService(), RemoteDataManagerImpl(rpc.withService(), scope, fake()), counterparts,
                        MutableStateFlow(i18n), CoroutineExceptionHandler { _, _ -> }, scope,
                    ),
                    "getConnectionScope" to scope,
                )
                // The environment's getToolLaunchManager answer needs the launch manager, and the
                // launch manager is built from the environment. So the variable is declared first
                // and assigned after the environment exists.
                lateinit var launchManager: RemoteToolLaunchManager
                val environment = fake<DevEnvironment>(
                    "getId" to id, "getName" to MutableStateFlow("box"), "getRawInterfaces" to MutableStateFlow(rawInterfaces),
                    "getAgentState" to MutableStateFlow(StandardAgentState.Connected), "getToolLifetimeListener" to null,
                    "getEnvironmentScope" to scope, "getToolProcessManager" to fake<ToolProcessManager>(),
                ) { name, _ -> if (name == "getToolLaunchManager") launchManager else error("unexpected call $name") }
                // Most collaborators are built with fake and given no answers. Only the pieces
                // this launch path reaches are real objects.
                launchManager = RemoteToolLaunchManagerFactory(
                    HostConnectionMethodsFactory(fake(), fake(), JBClientManager(fake(), fake(), fake(), scope), fake(), fake(), ClientConnectionTracker(fake(), fake(), fake()), fake(), fake(), scope),
                    RemoteToolLaunchHelperFactory(AirProtocolHandler(fake(), fake(), AirManager(fake(), fake()), fake(), fake(), fake(), fake(), i18n), fake()),
                    ToolToConnectionAssociationManager(), fake(), fake(),
                ).create(environment, MutableStateFlow(null))
                val provider = fake<DevEnvironmentProvider>("getEnvironments" to MutableStateFlow(listOf(environment)))
                // Registers the test's scope, file system, cache location, the one environment
                // provider and empty tool and settings models. These are loaded next to the real
                // project and gateway modules.
                val koin = koinApplication {
                    modules(module {
                        single<CoroutineScope> { scope }
                        single<FileSystem> { FileSystem.SYSTEM }
                        single<WellKnownPaths> { fake("getToolboxCacheLocation" to cacheDir) }
                        single<DevEnvironmentManager> { fake("getProviders" to MutableStateFlow(listOf(provider))) }
                        single<SettingsManager> { fake("getSettings" to MutableStateFlow(SelfSettings())) }
                        single<ToolManager> { fake("getModel" to MutableStateFlow(emptyMap<ChannelId, ChannelState>())) }
                        single<AvailableToolsFacade> { fake("observeAvailableToolsVersion" to MutableStateFlow(ToolsVersionEvent.Version(0))) }
                        single<ToolLaunchManager> { fake() }
                    }, projectModule, gatewayRemoteModule, gatewayEnvironmentsModule)
                }.koin
                // The remote project manager is looked up by its "remote" qualifier and bound to
                // this environment's id.
                val projects = koin.get<ProjectManager>(named("remote")) { parametersOf(id) }
                // Waits for a state in which at least one project already has a launch method, not
                // just for the first state that lists projects.
                val model = projects.state.first { model -> model.projects.any { model.sortedLaunchMethods(it.id).isNotEmpty() } }
                val project = assertIs<RemoteProject>(model.projects.single())
                // The environment id reads "ssh:box", from provider "ssh" and environment "box".
                // The project is named "hello", from its path.
                assertEquals(listOf("ssh:box", "hello", listOf("/home/dev/hello")), listOf(project.environmentId, project.name, project.paths))
                val method = assertIs<RemoteToolLaunchMethod>(model.sortedLaunchMethods(project.id).single())
                assertEquals(ChannelId("idea"), method.channelId)
                // The agent stand-in starts no IDE and answers so, naming the tool and the project it was asked to open.
                val failure = assertFailsWith<IllegalStateException> { projects.launch(project, method) }
                assertEquals("The agent stand-in starts no IDE (IDEA-U with /home/dev/hello)", failure.message)
                // After the failed launch, the cache on disk still holds the environment's project
                // list under its id.
                assertEquals(listOf("/home/dev/hello"), koin.get<RemoteProjectCache>().load().getValue(id).projects.map { it.location })
            }
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun `a display name typed key by key reaches the agent in the order of the keys`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val names = mutableListOf<String?>()
        // Completed by the second key's call. The first key's call waits on it, at most 2 seconds.
        val secondKey = CompletableDeferred<Unit>()
        // The agent is still at work on the first key when the second one comes, if it comes before that work is done.
        val toolSettings = object : ToolSettingsService by fake() {
            override suspend fun setCustomName(channelId: RemoteChannelId, value: String?) {
                // If calls reached the service side by side, the second would complete secondKey
                // and the first would record afterwards, reversing the order. Kept in order, the
                // second only arrives after the first, so this wait times out after 2 seconds and
                // the first records first.
                if (value == "Work cop") withTimeoutOrNull(2_000) { secondKey.await() }
                // Calls can arrive on different IO threads, so the list is only changed under a
                // lock.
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
                // The order in which names reached the agent must match the order of the keys.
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
                val rpc = connect(agent.factories, scope)
                val tools = RemoteToolStateManager(
                    rpc.withService(), rpc.withService(), RemoteDataManagerImpl(rpc.withService(), scope, fake()), fake(),
                    MutableStateFlow(I18n(Locale.ENGLISH)), CoroutineExceptionHandler { _, _ -> }, scope,
                )
                // The current value is read at once, without waiting on the flow; it must already
                // carry the agent's offered version.
                val versions = tools.getAvailableVersions(ToolId("PyCharm-P")).value.versions
                // Each version pairs its name with its latest build's id, here the single offered
                // build 252.25557.178.
                assertEquals(listOf("2025.2.1" to BuildNumber("252.25557.178")), versions.map { it.versionName to it.latestBuild?.id })
            }
        } finally {
            scope.cancel()
        }
    }
}
