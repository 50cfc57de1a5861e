/*
 * Builds a separate Koin container for one plugin and answers the plugin's service lookups from
 * it. Some bindings wrap values the plugin host passed in, such as its id, stores, data directory
 * and class loader. Others are per-plugin wrappers around services resolved from the
 * application-wide Koin, or plain re-exports of them. Services that need a coroutine scope get a
 * supervised child of the plugin's scope, which logs uncaught failures under the plugin id. Auth
 * managers are not held in the container: each request assembles a new keychain-backed, cached
 * account stack whose accounts persist under the plugin data directory.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.OfflineModeManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.PluginSecureToken
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.api.core.PluginSecretStore
import com.jetbrains.toolbox.api.core.PluginSecretStoreSuspending
import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.PluginAuthInterface
import com.jetbrains.toolbox.api.core.auth.PluginAuthManager
import com.jetbrains.toolbox.api.core.auth.SSLSettings
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.connection.ClientHelper
import com.jetbrains.toolbox.api.remoteDev.connection.RemoteDevSessionStarter
import com.jetbrains.toolbox.api.remoteDev.connection.RemoteToolsHelper
import com.jetbrains.toolbox.api.remoteDev.connection.ToolboxProxySettings
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.exec.RemoteEnvironmentExecutor
import com.jetbrains.toolbox.api.remoteDev.logs.LogCollector
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshConnectionValidator
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateColorPalette
import com.jetbrains.toolbox.api.remoteDev.ui.EnvironmentUiPageManager
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.components.UiComponents
import com.jetbrains.toolbox.gateway.auth.PluginAccountProviderImpl
import com.jetbrains.toolbox.gateway.auth.PluginAuthManagerImpl
import com.jetbrains.toolbox.gateway.auth.PluginTokenRefresher
import com.jetbrains.toolbox.gateway.deploy.DeployProcess
import com.jetbrains.toolbox.gateway.deploy.ssh.SshToolboxAgentDeployer
import com.jetbrains.toolbox.gateway.hints.EnvironmentHintService
import com.jetbrains.toolbox.gateway.hints.EnvironmentHintServiceImpl
import com.jetbrains.toolbox.gateway.impl.CustomLaunchServiceImpl
import com.jetbrains.toolbox.gateway.impl.EnvironmentUiPageManagerImpl
import com.jetbrains.toolbox.gateway.impl.InternalDialogServiceImpl
import com.jetbrains.toolbox.gateway.impl.LogCollectorImpl
import com.jetbrains.toolbox.gateway.impl.ToolPathRegisterServiceImpl
import com.jetbrains.toolbox.gateway.impl.ToolboxUiImpl
import com.jetbrains.toolbox.gateway.localization.PluginI18nManagerImpl
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.pluginImpl.ClientHelperImpl
import com.jetbrains.toolbox.gateway.pluginImpl.ClientProgressAggregator
import com.jetbrains.toolbox.gateway.pluginImpl.RemoteDevSessionStarterImpl
import com.jetbrains.toolbox.gateway.pluginImpl.RemoteToolsHelperImpl
import com.jetbrains.toolbox.gateway.pluginImpl.SSLSettingsImpl
import com.jetbrains.toolbox.gateway.pluginImpl.ToolboxProxySettingsImpl
import com.jetbrains.toolbox.gateway.ssh.SshClient
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigProvider
import com.jetbrains.toolbox.gateway.ssh.configImport.OpenSshImportedConfigsProviderFactory
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigManager
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigProviderImpl
import com.jetbrains.toolbox.gateway.ssh.configImport.openssh.OpenSshImportedConfigsProviderImpl
import com.jetbrains.toolbox.gateway.ssh.validation.SshConnectionValidatorImpl
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler
import com.jetbrains.toolbox.gateway.wrapper.exec.RemoteEnvironmentExecutorImpl
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.impl.LocalizableStringFactoryImpl
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.CertificateManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.platform.logging.mdcContext
import com.jetbrains.toolbox.rhizome.kernelCoroutineContext
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Clock
import kotlinx.datetime.toDeprecatedClock

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

import okio.FileSystem
import okio.Path

import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.parametersOf
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.platform.tools.PluginId
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named

/**
 * Keeps the constructor arguments as the source for the plugin-specific bindings below. The class
 * extends KoinComponent only so it can reach the application container through getKoin().
 */
internal class PluginServiceLocator(
    private val pluginId: String,
    private val pluginScope: CoroutineScope,
    private val pluginSettingsStore: PluginSettingsStore,
    private val pluginSecretStore: PluginSecretStore,
    private val pluginSecretStoreSuspending: PluginSecretStoreSuspending,
    private val pluginDataDirectory: Path,
    private val clientProgressAggregator: ClientProgressAggregator,
    private val remoteLogCollector: RemoteDevLogArchiveCollector,
    private val pluginClassLoader: ClassLoader,
): ServiceLocator, KoinComponent {

    /**
     * Lazy, so the application container is looked up on first use rather than at construction.
     * Every appKoin.get call below runs only when the binding that holds it is first resolved.
     */
    private val appKoin: Koin by lazy {
        getKoin()
    }

    /**
     * Koin creates a single once per container, on its first request, and reuses it after that. A
     * factory builds a new instance on every request.
     */
    private val myKoinModule = module {
        single<PluginId> { PluginId(pluginId) }
        single<DevEnvironmentProviderId> { DevEnvironmentProviderId(pluginId) }
        single<CoroutineScope> {
            // The parent is the plugin scope's Job, so cancelling the plugin scope cancels this
            // scope too. As a supervisor, it does not cancel sibling coroutines when one child
            // fails. If the plugin scope has no Job, the parent is null and the supervisor stands
            // alone.
            val supervisor = SupervisorJob(pluginScope.coroutineContext[Job])
            // Uncaught exceptions from launch-style children go to handlePluginException, which
            // only logs them. Without this handler they would reach the default handler.
            val exceptionHandler = CoroutineExceptionHandler { context, throwable ->
                handlePluginException(
                    context,
                    throwable
                )
            }
            // Given a parent name of "X", this yields "Plugin scope: X". An unnamed parent adds
            // nothing, because EmptyCoroutineContext is neutral under plus.
            val scopeName = pluginScope.coroutineContext[CoroutineName]?.let { parentName -> CoroutineName("Plugin scope: ${parentName.name}") } ?: EmptyCoroutineContext
            // Copies the plugin scope's logging MDC and kernel context elements, so coroutines
            // started here carry the same logging and kernel state as the plugin scope.
            CoroutineScope(supervisor + exceptionHandler + scopeName + pluginScope.coroutineContext.mdcContext() + pluginScope.coroutineContext.kernelCoroutineContext())
        }
        single<Clock> { Clock.System }
        single<FileSystem> { FileSystem.SYSTEM }
        // This is a factory, so each lookup asks the application container again instead of
        // caching the instance in this container.
        factory<DownloadManager> { appKoin.get<DownloadManager>() }
        single<ClientHelper> {
            ClientHelperImpl(
                get<DevEnvironmentProviderId>(),
                appKoin.get<ToolCounterpartManager>(),
                appKoin.get<ToolStateManager>(),
                appKoin.get<IdeConnectionRequestHandler>(),
                clientProgressAggregator,
                coroutineScope = get<CoroutineScope>()
            )
        }
        single<RemoteDevSessionStarter> { RemoteDevSessionStarterImpl(get<DevEnvironmentProviderId>().value, appKoin.get<IdeConnectionRequestHandler>()) }
        single<PluginSettingsStore> { pluginSettingsStore }
        single<PluginSecretStore> { pluginSecretStore }
        single<PluginSecretStoreSuspending> { pluginSecretStoreSuspending }
        single<RemoteDevLogArchiveCollector> { remoteLogCollector }
        // Builds its own DevEnvironmentProviderId from pluginId instead of resolving the
        // singleton. The wrapped string is the same.
        single<LogCollector> { LogCollectorImpl(DevEnvironmentProviderId(pluginId), remoteLogCollector) }
        single<EnvironmentUiPageManager> {
            EnvironmentUiPageManagerImpl(
                get<PluginId>().id,
                appKoin.get<UIGlobalState>(),
                appKoin.get<DevEnvironmentManager>()
            )
        }

        // Registered under the providerNames qualifier, so it is looked up by name and not by the
        // bare StateFlow<String> type.
        single(providerNames) {
            val providerId = get<DevEnvironmentProviderId>()
            val state = with(DevEnvironmentManagerExtensions) {
                appKoin.get<DevEnvironmentManager>().providerState(providerId)
            }
            // The value falls back to the provider id when the provider state or its name is null.
            // With id "p", the flow starts as "p" and switches to a state's name once one is
            // emitted. Eagerly starts collecting right away in the plugin child scope resolved by
            // get(), so the collection ends when that scope is cancelled.
            state.map { providerState -> providerState?.name ?: providerId.value }.stateIn(
                get(),
                SharingStarted.Eagerly,
                providerId.value)
        }

        single<ToolboxUi> {
            ToolboxUiImpl(
                get<PluginId>(),
                get<StateFlow<String>>(providerNames),
                appKoin.get<UIGlobalState>(),
                appKoin.get<WindowManager>(),
                appKoin.get<SnackbarManager>(),
                appKoin.get<DialogManager>(),
                get<CoroutineScope>(),
                appKoin.get<I18n>()
            )
        }

        // Re-exports the application instance. As a single, this container keeps the first
        // instance it resolves.
        single<LocalDesktopManager> { appKoin.get<LocalDesktopManager>() }

        single<com.jetbrains.toolbox.api.core.diagnostics.Logger> { LoggerImpl() }
        single<SshConnectionValidator> { SshConnectionValidatorImpl(get<DevEnvironmentProviderId>(), appKoin.get<SshClient>()) }
        // Takes the config path as its first injection parameter. The second argument is resolved
        // from this container.
        factory<OpenSshImportedConfigsProviderImpl> { params ->
            val configPath = params.get<String>()
            OpenSshImportedConfigsProviderImpl(configPath, get())
        }
        // Each call of the factory function passes its path through parametersOf, which yields a
        // new provider for that path.
        single<OpenSshImportedConfigsProviderFactory> { OpenSshImportedConfigsProviderFactory { configPath: String -> get<OpenSshImportedConfigsProviderImpl> { parametersOf(configPath) } } }

        // Shares the SshToolboxAgentDeployer singleton below, and runs its work in the plugin
        // child scope.
        single  { DeployProcess(get<SshToolboxAgentDeployer>(), get<CoroutineScope>()) }
        // isOfflineMode is read from OfflineModeManager when the deployer is first created.
        single { SshToolboxAgentDeployer(get(), appKoin.get<AgentDistributionProvider>(), appKoin.get(), isOfflineMode = appKoin.get<OfflineModeManager>().isOfflineMode) }

        // Gets the plugin's class loader and the plugin scope itself, not the supervised child
        // scope.
        single { PluginI18nManagerImpl(appKoin.get<SettingsManager>(), pluginScope, pluginClassLoader) }
        single<LocalizableStringFactory> { LocalizableStringFactoryImpl(get<PluginI18nManagerImpl>()) }
        single<ToolboxProxySettings> { ToolboxProxySettingsImpl(appKoin.get<SettingsManager>(), appKoin.get<DownloadManager>()) }
        single<SSLSettings> { SSLSettingsImpl(appKoin.get<CertificateManager>()) }
        single<EnvironmentStateColorPalette> {  appKoin.get<EnvironmentStateColorPalette>() }
        // A single instance is returned whether callers ask for the interface or for the
        // implementation class.
        single { EnvironmentHintServiceImpl() } binds arrayOf(EnvironmentHintService::class, EnvironmentHintServiceImpl::class)
        // bind adds a second lookup type for the same singleton, so a lookup by the interface type
        // also resolves it.
        single { IntellijSshConfigProviderImpl(appKoin.get<IntellijSshConfigManager>()) } bind (ImportedSshConfigProvider::class)
        single { ToolPathRegisterServiceImpl(get<DevEnvironmentProviderId>(), appKoin.get<DevEnvironmentManager>()) } bind (ToolPathRegisterService::class)
        single { InternalDialogServiceImpl(appKoin.get<DialogManager>(), get(providerNames)) } bind (InternalDialogService::class)
        single { RemoteToolsHelperImpl(get<DevEnvironmentProviderId>(), appKoin.get<DevEnvironmentManager>(), appKoin.get<ToolHintParser>()) } bind (RemoteToolsHelper::class)
        // The delegate is taken from appKoin, not from this container. That avoids a cycle with
        // this binding of the same type and tags the shared service with pluginId.
        single<CustomLaunchService> { CustomLaunchServiceImpl(pluginId, appKoin.get<CustomLaunchService>()) }
        // Wraps the application listener with the plugin id, in the same way as the launch service
        // above.
        single<EnvironmentConnectionStateListener> { PluginEnvironmentConnectionStateListener(pluginId, appKoin.get<ConnectionStateListener>()) }
        single<UiComponents> { appKoin.get<UiComponents>() }
        single<AgentDistributionProvider> { appKoin.get<AgentDistributionProvider>() }
        single<RemoteEnvironmentExecutor> { RemoteEnvironmentExecutorImpl.create(get<DevEnvironmentProviderId>().value, appKoin.get<DevEnvironmentManager>()) } 

    }
    
    /**
     * koinApplication builds a standalone container that is not registered as the global one.
     * Plugin bindings stay out of appKoin, and appKoin bindings are not visible here except
     * through explicit delegation.
     */
    private val myKoin: KoinApplication = koinApplication {
        modules(myKoinModule)
    }

    /**
     * Looks up only this plugin container and returns null for unbound types. It does not fall
     * back to appKoin. Types added with bind or binds also resolve.
     */
    override fun <T : Any> tryGetService(clazz: Class<T>): T? {
        return myKoin.koin.getOrNull(clazz.kotlin)
    }

    /**
     * Builds a new auth stack on every call and does not cache it in the container. Callers should
     * keep the returned manager.
     */
    fun <A: Account, LoginConfiguration: Any> getAuthManager(accountClass: Class<A>, displayName: String, pluginAuthInterface: PluginAuthInterface<A, LoginConfiguration>): PluginAuthManager<A, LoginConfiguration> {
        val redirectUrlPath = "$pluginId/auth"
        val httpDownloadManager = appKoin.get<BasicDownloadManager>()
        // Resolved through this locator, where Clock is bound to Clock.System.
        val clock = getService(Clock::class.java)
        // The keychain manager stores PluginSecureToken values under the plugin id. Its refresher
        // asks pluginAuthInterface for the refresh configuration of a given client.
        // CachingAuthManager wraps it with forceUseKeychain set to false and uses the plugin
        // scope.
        val authManager = CachingAuthManager(
            KeychainAuthManager(
                pluginId,
                appKoin.get<Keychain>(),
                PluginTokenRefresher<A>(displayName, httpDownloadManager, clock) { client -> pluginAuthInterface.createRefreshConfig(client) },
                PluginSecureToken.serializer(),
                clock.toDeprecatedClock()
            ),
            forceUseKeychain = false, pluginScope)
        // Drives the login flow for displayName, using the redirect path and redirect URI built
        // above and the caching auth manager for tokens.
        val accountProvider = PluginAccountProviderImpl(pluginId,
            displayName,
            redirectUrlPath,
            httpDownloadManager,
            clock,
            appKoin.get<ClientProvider>(),
            pluginScope,
            "jetbrains://gateway/$redirectUrlPath",
            authManager,
            pluginAuthInterface
        )
        // Passed to PluginAuthManagerImpl below, together with the path it persists to.
        val serializer = AuthManagerConfigurationSerializer(pluginId, pluginAuthInterface)
        // Account data is kept in accounts.json inside the plugin data directory, read and written
        // through the system file system.
        return PluginAuthManagerImpl(accountProvider,
            accountClass,
            pluginDataDirectory.resolve("accounts.json"),
            FileSystem.SYSTEM,
            serializer,
            appKoin.get<DownloadManager>(),
            pluginScope
        )
    }

    /**
     * Called by the plugin child scope's exception handler. It logs the throwable with the plugin
     * id and the failing coroutine context, and does not rethrow.
     */
    internal fun handlePluginException(context: CoroutineContext, throwable: Throwable) {
        Logger.error(throwable, "Exception from plugin $pluginId in $context")
    }
}

/**
 * Qualifier used both to register and to resolve the provider-name StateFlow. Lookups must pass
 * it, because the binding is stored under this name.
 */
val providerNames: StringQualifier = named("providerNames")

private const val STACKTRACE_DEPTH = 2
