/*
 * Turns a plugin's RemoteDevExtension into a DevEnvironmentProvider and builds the scope and
 * services it runs with. The plugin gets a supervised coroutine scope under the global one and a
 * PluginServiceLocator, and it creates its RemoteProvider from that locator. Unless the plugin
 * already returns a DevEnvironmentProvider, its environment lists are collected into a map of
 * per-environment wrappers. Those wrappers are published through two state flows to a provider
 * wrapper. Any failure while loading cancels the plugin scope and yields null.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.remoteDev.RemoteDevExtension
import com.jetbrains.toolbox.api.remoteDev.RemoteProviderEnvironment
import com.jetbrains.toolbox.api.remoteDev.RemoteProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentActionProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ExtensionJson
import com.jetbrains.toolbox.gateway.PluginDataDirectoryProvider
import com.jetbrains.toolbox.gateway.PluginSecretStoreProvider
import com.jetbrains.toolbox.gateway.PluginServiceLocator
import com.jetbrains.toolbox.gateway.PluginsSettingsProvider
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.deploy.DeployProcess
import com.jetbrains.toolbox.gateway.hints.EnvironmentHintServiceImpl
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.impl.RemoteToolLaunchManagerFactory
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.pluginImpl.ClientProgressAggregator
import com.jetbrains.toolbox.gateway.project.RemoteProjectListUpdateListener
import com.jetbrains.toolbox.gateway.ssh.SshClient
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.logging.logPrefixContext
import com.jetbrains.toolbox.platform.telemetry.TracerContextElement
import com.jetbrains.toolbox.rhizome.kernelCoroutineContext
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Holds the application-wide services that every environment and provider wrapper needs; wrap
 * draws on them once per plugin.
 */
class JavaPluginApiWrapperFactory(
    private val remoteToolboxClientFactory: RemoteToolboxClientFactory,
    private val pluginsSettingsProvider: PluginsSettingsProvider,
    private val rawInterfacesFactory: RawInterfacesFactory,
    private val pluginSecretStoreProvider: PluginSecretStoreProvider,
    private val pluginDataDirectoryProvider: PluginDataDirectoryProvider,
    private val windowManager: WindowManager,
    private val remoteLogCollector: RemoteDevLogArchiveCollector,
    private val remoteProjectListUpdateListeners: List<RemoteProjectListUpdateListener>,
    private val sshPasswordStore: SshPasswordStore,
    private val actionProviders: List<DevEnvironmentActionProvider>,
    private val globalCoroutineScope: CoroutineScope,
    private val statisticsManager: StatisticsManager,
    private val clientHandleManager: JBClientConnectionHandleManager,
    private val toolToConnectionAssociationManager: ToolToConnectionAssociationManager,
    private val clientConnectionTracker: ClientConnectionTracker,
    private val dialogManager: DialogManager,
    private val sshClient: SshClient,
    private val remoteToolLaunchManagerFactory: RemoteToolLaunchManagerFactory
    ) {

    /**
     * Returns null when the plugin instance can't be created or the wrapper can't be built, and
     * the plugin scope is cancelled in both cases.
     */
    fun wrap(
        pluginId: String,
        extension: RemoteDevExtension,
        extensionJson: ExtensionJson,
        pluginClassLoader: ClassLoader,
    ): DevEnvironmentProvider? {
        // The same id goes to every environment wrapper and to the provider wrapper, which ties
        // them to one provider.
        val devEnvProviderId = DevEnvironmentProviderId(pluginId)

        // Holds the wrapped environments in the plugin's order; it starts empty until the first
        // Value arrives.
        val environmentWrapperFlow = MutableStateFlow<List<JavaPluginApiEnvironmentWrapper>>(emptyList())
        // Starts true, so the provider reads as loading until the plugin sends its first list.
        val environmentLoadingFlow = MutableStateFlow(true)
        // Keyed by environment id, so a later list reuses the existing wrapper instead of building
        // a new one for the same id.
        val environmentWrapperMap: ConcurrentHashMap<String, JavaPluginApiEnvironmentWrapper> = ConcurrentHashMap()
        // The collector below uses this before the assignment appears in the code, but it is
        // assigned before the plugin is created or its collection is launched.
        lateinit var toolboxServiceLocator: PluginServiceLocator
        // Logs uncaught failures from coroutines in the plugin scope; with the supervisor job, one
        // failing child does not cancel the others.
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            Logger.error(throwable, "Unhandled exception in plugin $pluginId")
        }

        // The global scope must carry a TracerContextElement, or the !! throws before any plugin
        // state exists.
        val javaPluginApiTracer = globalCoroutineScope.coroutineContext[TracerContextElement]!!

        // The job is a child of the global job, so cancelling the global scope also ends this
        // plugin, while cancelling this scope leaves the global one running.
        val pluginCoroutineScope = CoroutineScope(
            SupervisorJob(globalCoroutineScope.coroutineContext.job) +
                    exceptionHandler +
                    CoroutineName("Plugin $pluginId") +
                    logPrefixContext("Plugin $pluginId") +
                    kernelCoroutineContext(globalCoroutineScope.coroutineContext) +
                    javaPluginApiTracer
        )

        // One instance is shared by the service locator and every environment wrapper of this
        // plugin.
        val clientProgressAggregator = ClientProgressAggregator()

        // Runs once for each emission from the plugin's environments flow, never two at once, and
        // keeps the map and both flows in step.
        suspend fun pluginEnvironmentsCollector(loadableEnvironments: LoadableState<out List<RemoteProviderEnvironment>>) {
            when (loadableEnvironments) {
                is LoadableState.Loading -> {
                    // The current wrapper list is left as it is, so the last known environments
                    // stay visible while loading.
                    environmentLoadingFlow.value = true
                }
                is LoadableState.Value -> {
                    // Example: the map holds a and b and the new list is [b, c]; the flow gets
                    // [old b, new c], and the pruning below drops a.
                    environmentWrapperFlow.value = loadableEnvironments.value.map {
                        environmentWrapperMap.getOrPut(it.id) {
                            // Each environment gets its own scope, a supervised child of the
                            // plugin job, so closing one environment does not cancel the others.
                            JavaPluginApiEnvironmentWrapper(
                                pluginId,
                                CoroutineScope(pluginCoroutineScope.coroutineContext + SupervisorJob(pluginCoroutineScope.coroutineContext.job)),
                                it,
                                EnvironmentConnectionFactoryImpl(
                                    toolboxServiceLocator.getService(DeployProcess::class.java),
                                    remoteToolboxClientFactory,
                                    rawInterfacesFactory,
                                    statisticsManager,
                                    sshClient,
                                ),
                                devEnvProviderId,
                                remoteProjectListUpdateListeners,
                                toolboxServiceLocator.getService(PluginSettingsStore::class.java),
                                sshPasswordStore,
                                statisticsManager,
                                clientHandleManager,
                                clientProgressAggregator,
                                clientConnectionTracker,
                                dialogManager,
                                toolToConnectionAssociationManager,
                                actionProviders,
                                remoteToolLaunchManagerFactory,
                            )
                        }
                    }
                    // Removes and closes wrappers whose ids are missing from the new list; this
                    // runs after the flow update, so a removed wrapper is never published again.
                    environmentWrapperMap.iterator().let {
                        // A set makes each id check a hash lookup instead of a scan of the list.
                        val ids = loadableEnvironments.value.map { it.id }.toSet()
                        while (it.hasNext()) {
                            val entry = it.next()
                            val id = entry.key
                            val wrapper = entry.value
                            if (id !in ids) {
                                // Removing through the iterator is allowed on a ConcurrentHashMap
                                // and keeps the loop from skipping entries.
                                it.remove()
                                wrapper.close()
                            }
                        }

                    }
                    // This is cleared only after the list is published and the stale entries are
                    // closed.
                    environmentLoadingFlow.value = false
                }
            }
        }

        // This assignment must come before the plugin is created and collection starts, because
        // both read the lateinit variable.
        toolboxServiceLocator = PluginServiceLocator(
            pluginId = pluginId,
            pluginScope = pluginCoroutineScope,
            pluginSettingsStore = pluginsSettingsProvider.forPlugin(PluginId(pluginId)),
            pluginSecretStore = pluginSecretStoreProvider.forPlugin(pluginId),
            pluginSecretStoreSuspending = pluginSecretStoreProvider.forPluginSuspending(pluginId),
            pluginDataDirectory = pluginDataDirectoryProvider.forPlugin(PluginId(pluginId)),
            clientProgressAggregator = clientProgressAggregator,
            remoteLogCollector = remoteLogCollector,
            pluginClassLoader = pluginClassLoader
        )

        // A CancellationException is rethrown so the caller's cancellation goes on. Any other
        // failure is logged, cancels the plugin scope and returns null.
        val remoteProvider = runCatching { extension.createRemoteProviderPluginInstance(toolboxServiceLocator) }
            .onFailure { if (it is CancellationException) throw it }
            .onFailure { Logger.error(it, "Can't load a plugin"); pluginCoroutineScope.coroutineContext.job.cancel() }
            .getOrNull()
            ?: return null

        // A plugin that already implements DevEnvironmentProvider is returned as-is. Its
        // environments never pass through the collector, and the flows above stay empty and
        // true.
        if (remoteProvider is DevEnvironmentProvider) {
            return remoteProvider
        } else try {
            // Collection runs in the plugin scope and stops when that scope is cancelled.
            pluginCoroutineScope.launch {
                remoteProvider.runPluginInstance(::pluginEnvironmentsCollector)
            }

            // The provider wrapper reads the two flows that the collector fills, and it shares the
            // plugin scope with the visibility manager.
            return JavaPluginApiEnvironmentProviderWrapper(
                devEnvProviderId,
                pluginCoroutineScope,
                remoteProvider,
                extensionJson,
                environmentWrapperFlow,
                environmentLoadingFlow,
                toolboxServiceLocator.getService(EnvironmentHintServiceImpl::class.java),
                ProviderVisibilityManagerImpl(remoteProvider, windowManager, pluginCoroutineScope)
            )
        } catch (ex: Throwable) {
            // Wrapper construction failed. Null is returned, and the plugin scope is cancelled
            // together with the coroutine launched above.
            Logger.error(ex, "Failed to instantiate plugin")
            pluginCoroutineScope.coroutineContext.job.cancel()
            return null
        }
    }



}

/** Hands each environment list the plugin publishes to [collector]; ends with the plugin's scope. */
private suspend fun RemoteProvider.runPluginInstance(collector: suspend (LoadableState<out List<RemoteProviderEnvironment>>) -> Unit) {
    // collect handles one emission at a time, so the collector finishes each map update before the
    // next list is handled.
    environments.collect { collector(it) }
}
