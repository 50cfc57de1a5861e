/*
 * Drives remote-development test commands against an SSH dev environment: adding it, authorizing
 * an account, installing and removing a remote IDE with its local frontend, launching it and
 * collecting logs. Every method that takes a connection, except createEnvironment, starts with
 * findEnvironment, which suspends until the ssh provider lists a matching environment. So the
 * environment has to be added, by createEnvironment or otherwise, before the other calls can
 * finish. Failures surface as exceptions rather than as error results.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.ToolLaunchTarget
import com.jetbrains.toolbox.gateway.remote.JBAuthenticationService
import com.jetbrains.toolbox.gateway.ssh.SshNewEnvPage
import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tbe.test.access.api.AccountData
import com.jetbrains.toolbox.tbe.test.access.api.Connection
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.rpc.withService
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

/**
 * Dependencies are resolved through Koin on first access, so a Koin context must already be
 * started before any method here runs.
 */
class RemoteDevCommandExecutor: KoinComponent {
    private val environmentViewManagerFactory: EnvironmentViewManagerFactory by inject()
    private val devEnvironmentManager: DevEnvironmentManager by inject()
    private val toolManager: ToolManager by inject()
    private val toolCounterpartManager: ToolCounterpartManager by inject()
    private val accountManager: AccountManager by inject()
    private val intellijDirsPathResolver: IntellijDirectoriesPathResolver by inject()

    /**
     * When several environments in one emission match, the first in list order is returned.
     */
    suspend fun findEnvironment(connection: Connection): DevEnvironment {
        // Reads the current provider snapshot without waiting, and throws NoSuchElementException
        // when no ssh provider is registered.
        val pr = devEnvironmentManager.providers.value.first { it.id == DevEnvironmentProviderId("ssh") }
        // The pattern is matched with containsMatchIn, so any environment id that contains
        // "host:port", not as part of a longer host name or port, counts as a match. An id leaves
        // out port 22, so for port 22 the host alone matches too.
        val port = if (connection.port == 22) "(:22)?" else ":" + connection.port
        val environmentIdRegex = Regex("(?<![\\w.-])" + Regex.escape(connection.hostAddress) + port + "(?![\\w.:-])")
        // Waits until an environment matching the connection appears
        return pr.environments.filter { environments ->
            environments.any { environmentIdRegex.containsMatchIn(it.id.environmentId) }
        }.first().first { environmentIdRegex.containsMatchIn(it.id.environmentId) }
    }

    /**
     * Hands one set of credentials to the local JBA account manager and then, over RPC, to the
     * authentication service of the remote agent.
     */
    suspend fun authorizeOnAgent(connection: Connection, account: AccountData): TbeAccessCommandResult.Ok {
        val environment = findEnvironment(connection)
        // The RPC client comes from the first non-null raw interfaces value of the environment.
        val rpcClient = environment.rawInterfaces.firstNotNull().rawRpcClient
        // Within the block, the provided object is the receiver: its account and authorization go
        // to the local manager, and the whole object is passed to the remote service.
        with (AccountProvider.provideAccount(account.jbaLogin, account.password,
            login = account.jbaLogin,
            subscriptionState = account.jbaLogin)) {
            accountManager.jba.handleCredentials(this.account, this.authorization)
            rpcClient.withService<JBAuthenticationService>().handleCredentials(this)
        }
        return TbeAccessCommandResult.Ok
    }

    /**
     * Not suspending; the new environment is added through the ssh provider's creation page, and
     * nothing waits for it to appear in the provider's list.
     */
    fun createEnvironment(connection: Connection): TbeAccessCommandResult.Ok {
        val pr = devEnvironmentManager.providers.value.first { it.id == DevEnvironmentProviderId("ssh") }
        // The cast throws ClassCastException if the provider returns a different page type.
        val uiPage = pr.newEnvironmentPage() as SshNewEnvPage
        val singleInputValue = connection.userName + "@" + connection.hostAddress + ":" + connection.port
        val endpoint = Endpoint(
            host = connection.hostAddress,
            port = connection.port,
            user = connection.userName,
            askPassWhenNoKey = true,
            key = mutableListOf(connection.pathToPrivateKey),
            knownHost = null
        )
        Logger.info("Adding new environment: $singleInputValue, $endpoint")
        uiPage.addNewEnvironment(singleInputValue, endpoint)
        Logger.info("New environment added")
        return TbeAccessCommandResult.Ok
    }

    /**
     * Installs a build on the remote side, waits for it to show as installed, installs the
     * matching local frontend and waits for it to become idle. It then reads the backend settings
     * and returns paths, builds and channels for both sides.
     */
    suspend fun installRemoteTool(connection: Connection, ideId: IdeId, qualityName: String?, versionName: String?): TbeAccessCommandResult.RemoteDevToolsInfo {
        val environment = findEnvironment(connection)
        val rawInterfaces = environment.rawInterfaces.firstNotNull()
        val toolService = rawInterfaces.remoteToolService
        // If no build is resolved within 30 seconds, the call fails with NoSuchElementException.
        val build = withTimeoutOrNull(30.seconds) {
            installRemoteToolBuild(toolService, ideId, versionName, qualityName)
        } ?: throw NoSuchElementException("no tool $ideId with quality '$qualityName' found")

        val buildNumber = build.latestBuild.id
        Logger.info("Installing tool: $ideId, $buildNumber")
        toolService.install(ToolId(ideId.value), build.versionName, buildNumber, false)
        Logger.info("Await tool installation")
        // Waits for the first emission of the installed list that contains the requested build;
        // its entries are pairs of a channel id and a tool description.
        val installed = toolService.getOrderedInstalledTools().first { it.installedMatches(buildNumber) }
        Logger.info("Await finished. Installed tools: ${installed.map { mapOf("tool" to it.second.toolId, "build" to it.second.buildNumber) }}")
        Logger.info("Install frontend $buildNumber for tool $ideId")
        val counterPartVersion = ToolCounterpart.IntelliJToolCounterpart.create(buildNumber)
        val installedFrontend = toolCounterpartManager.install(counterPartVersion)
        // The frontend's state is looked up by the channel id from the counterpart install, and
        // the call suspends until that state is Idle.
        val frontend = toolManager.state[installedFrontend!!.second]!!.filterIsInstance<ChannelState.Idle>().first()

        Logger.info("Frontend installed: $frontend")
        // The backend is chosen by tool id only, so if several builds of the tool are installed,
        // the first in order wins.
        val backend = installed.first { it.second.toolId == ToolId(ideId.value) }
        // A dedicated IO scope is handed to the settings call and cancelled in finally, so
        // anything launched in it stops once settings are returned or the call fails.
        val scope = CoroutineScope(Dispatchers.IO + Job())
        val backendSettings = try {
            // runBlocking blocks the calling thread until the backend settings are produced.
            runBlocking {
                installRemoteToolBackendSettings(rawInterfaces, scope, backend)
            }
        } finally {
            scope.cancel()
        }
        Logger.info("Backend settings: $backendSettings")
        val backendInstallationPath = backendSettings.installLocation.fullPath
        val frontendToolInstance = ToolInstance(frontend.channel, frontend.tool)
        // A blank path becomes null, so the check below rejects it.
        val frontendDefaultConfigDir = intellijDirsPathResolver.resolveConfigurationDirectoryPath(frontendToolInstance).toString().nullIfBlank
        val backendDefaultConfigDir = backendSettings.intelliJOptions?.defaultSettingsLocation
        // Both checks throw IllegalArgumentException when a default settings directory is missing.
        requireNotNull(backendDefaultConfigDir)
        requireNotNull(frontendDefaultConfigDir)

        // rdAgentToolsInfo describes the remote backend and jbClientToolsInfo the local frontend;
        // both carry the same ideId.
        return TbeAccessCommandResult.RemoteDevToolsInfo(
            rdAgentToolsInfo = TbeAccessCommandResult.ToolInfo(
                toolId = ideId,
                buildNumber = backend.second.buildNumber.toString(),
                installationDirectory = backendInstallationPath,
                channelId = backend.first.value,
                defaultSettingsDirectory = backendDefaultConfigDir
            ),
            jbClientToolsInfo = TbeAccessCommandResult.ToolInfo(
                toolId = ideId,
                buildNumber = frontend.tool.buildNumber.toString(),
                installationDirectory = frontend.channel.installationDirectory.toString(),
                channelId = installedFrontend.second.value,
                defaultSettingsDirectory = frontendDefaultConfigDir
            )
        )
    }

    /**
     * With a project path, the environment's launch manager opens that project. Without one, the
     * tool is launched from the tools list view model.
     */
    suspend fun runIdeInRemoteDevMode(connection: Connection, ideId: IdeId, projectPath: String?): TbeAccessCommandResult.Ok {
        val environment = findEnvironment(connection)
        // Throws IllegalStateException when the factory cannot create a view manager for the
        // environment.
        val envViewManager = environmentViewManagerFactory.create(environment.id) ?: error("Can't create environment view manager")
        val listViewModel = envViewManager.toolsListViewModel.firstNotNull()
        val rawInterfaces = environment.rawInterfaces.firstNotNull()
        val toolService = rawInterfaces.remoteToolService
 
        // Suspends until the tool appears among the remote installed tools.
        val channelId = findRemoteChannelId(toolService, ideId)
 
        Logger.info("Channel id: $channelId for tool $ideId")
 
        if (projectPath != null) {
            val toolLaunchManager = environment.toolLaunchManager
            // The launch manager resolves the channel and tool to open; it picks the launch mode
            // (the air tool or a remote-development backend) from the tool id itself.
            toolLaunchManager.launchTool(projectPath) { ToolLaunchTarget(channelId, ToolId(ideId.value)) }
            return TbeAccessCommandResult.Ok
        }
 
        listViewModel.launchTool(channelId, ToolId(ideId.value), true)

        return TbeAccessCommandResult.Ok
    }

    /**
     * Removes the first installed entry for the tool and waits until it is gone; when nothing is
     * installed, it returns Ok at once.
     */
    suspend fun uninstallRemoteTool(connection: Connection, ideId: IdeId): TbeAccessCommandResult.Ok {
        val environment = findEnvironment(connection)
        val rawInterfaces = environment.rawInterfaces.firstNotNull()
        val toolService = rawInterfaces.remoteToolService
        val installedTool = toolService.getOrderedInstalledTools(ToolId(ideId.value)).first().firstOrNull()
        if (installedTool == null) return TbeAccessCommandResult.Ok
        val toolChannelId = installedTool.first
        val toolDescription = installedTool.second
        Logger.info("Uninstalling tool: $ideId, ${toolDescription.buildNumber.value}")
        toolService.uninstall(toolChannelId)
        Logger.info("Await tool uninstallation: $ideId, ${toolDescription.buildNumber.value}")
        // Completion is detected by the absence of an equal tool description, not of the channel
        // id.
        toolService.getOrderedInstalledTools().first {
            it.none { tool -> tool.second == toolDescription }
        }
        Logger.info("Await finished. Uninstalled tool: ${toolDescription.toolId} ${toolDescription.buildNumber}")
        return TbeAccessCommandResult.Ok
    }

    /**
     * The log collection runs on the IO dispatcher and receives this executor for its own lookups.
     */
    suspend fun collectLogs(connection: Connection, backendChannelId: String): TbeAccessCommandResult = withContext(Dispatchers.IO) {
        collectLogsBlock(backendChannelId, connection, this@RemoteDevCommandExecutor)
    }


    /**
     * Waits for an emission that contains the tool and takes the first matching pair. Its remote
     * channel id is converted with the toLocal mapping that DtoMappers provides in the with block.
     */
    suspend fun findRemoteChannelId(toolManipulationService: ToolManipulationService, ideId: IdeId): ChannelId {
        return with(DtoMappers) {
            toolManipulationService.getOrderedInstalledTools().filter { tools ->
                tools.any { it.second.toolId == ToolId(ideId.value) }
            }.first().first {
                it.second.toolId == ToolId(ideId.value)
            }.first.toLocal()
        }
    }
}
