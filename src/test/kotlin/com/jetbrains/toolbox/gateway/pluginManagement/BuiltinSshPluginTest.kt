/*
 * Starts the plugin manager with the built-in SSH plugin inside a Koin container of real SSH
 * classes and fakes. It checks that the plugin registers a provider. It also checks that an
 * environment entered on the plugin's page is checked through a shell script posing as `ssh`,
 * saved in the plugin's settings store and removed again by its dangerous action. withPlugins
 * builds a supervisor scope and a kernel, a settings manager over one state flow, the Koin
 * modules, the API wrapper factory and the plugin manager. It waits for the first load and hands
 * the environment manager, plugin manager and settings provider to each test's block. Koin is
 * stopped before start and in finally, and the scope is cancelled and joined last.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.app.daemon.openssh.SshExecutable
import com.jetbrains.app.daemon.openssh.SshExecutableType
import com.jetbrains.app.daemon.openssh.askpass.AskpassKoinDependencies
import com.jetbrains.app.daemon.openssh.askpass.koin.openSshAskpassModule
import com.jetbrains.app.daemon.openssh.koin.openSshModule
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.gateway.ssh.DirectSshClient
import com.jetbrains.toolbox.gateway.ssh.PluginApiConnectionInfoPreprocessor
import com.jetbrains.toolbox.gateway.ssh.SshNewEnvPage
import com.jetbrains.toolbox.gateway.ssh.ToolboxSshPromptHandlerFactory
import com.jetbrains.toolbox.settings.AdvancedSettings
import kotlin.io.path.writeText
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import org.koin.core.qualifier.named
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.OfflineModeManager
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.window.WindowState
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.air.AirManager
import com.jetbrains.toolbox.air.AirProtocolHandler
import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.gateway.CustomLaunchService
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentManagerImpl
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.PluginDataDirectoryProviderImpl
import com.jetbrains.toolbox.gateway.PluginSecretStoreProviderImpl
import com.jetbrains.toolbox.gateway.PluginsSettingsProvider
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.impl.RemoteToolLaunchHelperFactory
import com.jetbrains.toolbox.gateway.impl.RemoteToolLaunchManagerFactory
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethodsFactory
import com.jetbrains.toolbox.gateway.ssh.SshClient
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigImporter
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigManager
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler
import com.jetbrains.toolbox.gateway.wrapper.JavaPluginApiWrapperFactory
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.jbclient.JBClientManager
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.telemetry.TracerContextElement
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.viewmodel.settings.local.RecordingStatistics
import java.nio.file.Path
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/**
 * Each test gets its own JUnit temporary folder, and withPlugins puts the kernel, cache, plugin
 * data and askpass socket inside it, so runs do not share state.
 */
class BuiltinSshPluginTest {
    /** The program's `ssh` on this machine: answers the version and config queries, and runs the remote command here. */
    private val fakeSsh = """
        #!/bin/sh
        case "${'$'}1" in -V) echo "OpenSSH_9.6p1" >&2; exit 0;; -G) exit 0;; esac
        while [ ${'$'}# -gt 0 ] && [ "${'$'}1" != "--" ]; do shift; done
        shift; exec sh -c "${'$'}*"
    """.trimIndent()

    /** Loads the plugins as the program's plugin manager does, and runs [block] with the environments and the plugins' stores. */
    private fun withPlugins(dir: Path, selfSettings: SelfSettings, block: suspend (DevEnvironmentManager, PluginManagerImpl, PluginsSettingsProvider) -> Unit) = runBlocking {
        // SupervisorJob keeps one failing child coroutine from cancelling the others. The same Job
        // is cancelled and joined in finally.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // The kernel keeps its data under "kernel" in the temporary folder. That is why its
        // coroutines must be joined before JUnit removes the folder.
        val kernel = initializeKernel(scope, false, emptyList(), dir.resolve("kernel"))
        // Only the wrapper factory gets this scope, so plugin API code runs with the kernel and a
        // tracer element in its context. Every other service gets the bare scope.
        val appScope = CoroutineScope(scope.coroutineContext + kernel + TracerContextElement())
        // One flow serves the SSH client, the marketplace provider and the plugin manager. Because
        // of that, the `ssh` executable chosen in the second test reaches all three.
        // updateSettings applies the transform to the current value and stores the result.
        val settings = object : SettingsManager {
            override val settings = MutableStateFlow(selfSettings)
            override fun updateSettings(transform: (SelfSettings) -> SelfSettings) { settings.value = transform(settings.value) }
        }
        // The same instance is bound in Koin, passed to the prompt handler factory, the link
        // handler and the plugin manager, and handed to the tests to look up providers.
        val environments = DevEnvironmentManagerImpl(scope)
        val i18n = I18n(Locale.ENGLISH)
        // The fake answers only getToolboxCacheLocation, pointing it at "cache" in the temporary
        // folder. The same object serves Koin, the fetcher and the manager.
        val paths = fake<WellKnownPaths>("getToolboxCacheLocation" to dir.resolve("cache").toOkioPath())
        // startKoin fails if a global Koin is already running, so any container left by an earlier
        // test is stopped first.
        stopKoin()
        val koin = startKoin {
            // The two library modules come first. The inline module adds the scope, paths, askpass
            // socket and executable locations, settings, environments and translations that get()
            // calls can resolve.
            modules(openSshModule, openSshAskpassModule, module {
                single<CoroutineScope> { scope }
                single<WellKnownPaths> { paths }
                // The askpass socket lives in the test's folder. An empty list of askpass
                // executable locations is bound alongside it.
                single(named(AskpassKoinDependencies.SOCKET_PATH)) { dir.resolve("askpass.sock") }
                single(named(AskpassKoinDependencies.ASKPASS_EXECUTABLE_LOCATIONS)) { emptyList<Path>() }
                single<SettingsManager> { settings }
                single<DevEnvironmentManager> { environments }
                single<I18n> { i18n }
                // The prompt handler factory reaches the same environments. Its password store
                // sits on a faked keychain, so no real keychain is touched.
                single<SshClient> {
                    DirectSshClient(get(), ToolboxSshPromptHandlerFactory(environments, get(), SshPasswordStore(fake())), PluginApiConnectionInfoPreprocessor(FileSystem.SYSTEM), settings, scope)
                }
                single<UIGlobalState> { fake() }
                // The window reports itself as shown.
                single<WindowManager> { fake("getWindowState" to MutableStateFlow(WindowState.Shown)) }
                single<AgentDistributionProvider> { fake() }
                single<DownloadManager> { fake() }
                single<OfflineModeManager> { fake("isOfflineMode" to false) }
                single<SnackbarManager> { fake() }
                // Any confirmation dialog asked through this manager is answered yes without a
                // window.
                single<DialogManager> { fake("showConfirmationDialog" to true) }
                single<LocalDesktopManager> { fake() }
                // The tool model is an empty map, so there are no installed IDEs whose SSH
                // settings could be imported.
                single { IntellijSshConfigManager(fake<ToolManager>("getModel" to MutableStateFlow(emptyMap<ChannelId, ChannelState>())), IntellijSshConfigImporter(FileSystem.SYSTEM), fake<IntellijDirectoriesPathResolver>()) }
                single { IdeConnectionRequestHandler(fake<ToolHintParser>(), environments, { fake() }, fake<CustomLaunchService>(), scope) }
            })
        }.koin
        try {
            // getOrPut hands back the same map for repeated calls with one plugin id. This lets
            // the test read what the SSH plugin wrote. Each store is a plain HashMap reached
            // through interface delegation.
            val stores = HashMap<PluginId, PluginSettingsStore>()
            val settingsStores = object : PluginsSettingsProvider {
                override fun forPlugin(id: PluginId): PluginSettingsStore = stores.getOrPut(id) { object : PluginSettingsStore, MutableMap<String, String> by HashMap() {} }
            }
            // The tracker and association manager are shared by the launch managers and the
            // wrapper factory, so both sides see the same connections.
            val tracker = ClientConnectionTracker(fake(), fake(), fake())
            val associations = ToolToConnectionAssociationManager()
            val launchManagers = RemoteToolLaunchManagerFactory(
                HostConnectionMethodsFactory(fake(), fake(), JBClientManager(fake(), fake(), fake(), scope), fake(), fake(), tracker, fake(), fake(), scope),
                RemoteToolLaunchHelperFactory(AirProtocolHandler(fake(), fake(), AirManager(fake(), fake()), fake(), fake(), fake(), fake(), i18n), fake()),
                associations, fake(), fake(),
            )
            // WindowManager, DialogManager and SshClient come from the container just started. The
            // plugin therefore uses the same instances bound above, including the always-yes
            // dialog.
            val wrapperFactory = JavaPluginApiWrapperFactory(
                fake(), settingsStores, fake<RawInterfacesFactory>(), PluginSecretStoreProviderImpl(fake<Keychain>()),
                PluginDataDirectoryProviderImpl(FileSystem.SYSTEM, dir.resolve("plugins").toOkioPath()), koin.get<WindowManager>(),
                fake<RemoteDevLogArchiveCollector>(), emptyList(), SshPasswordStore(fake()), emptyList(), appScope, RecordingStatistics(),
                fake(), associations, tracker, koin.get<DialogManager>(), koin.get<SshClient>(), launchManagers,
            )
            val fetcher = MarketplacePluginFetcher(fake(), paths, fake<ImageManager>(), FileSystem.SYSTEM)
            // The registry's plugins flow feeds the marketplace provider, tying installed plugins
            // to the marketplace list.
            val registry = InstalledPluginsRegistry()
            val manager = PluginManagerImpl(
                environments, FileSystem.SYSTEM, wrapperFactory, paths, fake<StatisticsManager>("scheduleStateCollectionTask" to Unit), settings, javaClass.classLoader, fetcher,
                MarketplaceProgressUtil(), scope, fake(), fake(), i18n, registry,
                MarketplacePluginsProvider(fetcher, settings, scope, registry.plugins, fake(), i18n),
            )
            // withTimeout throws after 30 seconds, so a load that never finishes fails the test
            // instead of hanging it.
            withTimeout(30_000) { manager.awaitInitialLoading() }
            block(environments, manager, settingsStores)
        } finally {
            stopKoin()
            // Waits for the plugin's and the kernel's coroutines, which write into the temporary folder.
            scope.coroutineContext[Job]!!.cancelAndJoin()
        }
    }

    /**
     * single throws if no provider or more than one has the id "ssh", so it also checks there is
     * exactly one.
     */
    @Test
    fun `the plugin manager loads the built-in SSH plugin and gets its remote provider`(@TempDir dir: Path) = withPlugins(dir, SelfSettings()) { environments, manager, _ ->
        val ssh = environments.providers.value.single { it.id == DevEnvironmentProviderId("ssh") }
        assertEquals("SSH", ssh.name)
        assertTrue(ssh.canCreateNewEnvironments)
        // The plugin must also appear in the manager's set of installed plugins under the same id.
        assertTrue(PluginId("ssh") in manager.alreadyInstalledPlugins.value)
    }

    @Test
    fun `an SSH environment added on its page is checked over ssh, listed and kept, and its delete action removes it`(@TempDir dir: Path) {
        // The script is written to "ssh" in the temporary folder and marked executable so it can
        // be started as a program.
        val ssh = dir.resolve("ssh").apply { writeText(fakeSsh); toFile().setExecutable(true) }
        // The version string matches what the script prints for `-V`, and the path points at the
        // script, so every `ssh` call goes to it.
        val sshSetting = AdvancedSettings(userSelectedSshExecutable = SshExecutable(SshExecutableType.OPENSSH, "OpenSSH_9.6p1", ssh.toString(), "ssh"))
        withPlugins(dir, SelfSettings(advanced = sshSetting)) { environments, _, stores ->
            val provider = environments.providers.value.single { it.id == DevEnvironmentProviderId("ssh") }
            // The cast throws ClassCastException if the provider returns another page type.
            val page = provider.newEnvironmentPage() as SshNewEnvPage
            // The text carries user "me", host "build-host" and port 2222 in one string.
            page.setUserAndHost("me@build-host:2222")
            // single asserts the page offers exactly one button. Running it starts the check over
            // the fake `ssh`.
            page.actionButtons.value.single().run()

            // The environment list is awaited until it is non-empty, for at most 30 seconds.
            // single then demands exactly one entry, whose id keeps the whole string as typed.
            val environment = withTimeout(30_000) { provider.environments.first { it.isNotEmpty() } }.single()
            assertEquals("me@build-host:2222", environment.id.environmentId)
            // orEmpty turns a missing "envsJson" entry into an empty string, so the assertion
            // fails instead of throwing on null.
            assertTrue("build-host" in stores.forPlugin(PluginId("ssh"))["envsJson"].orEmpty())

            // Actions are awaited until one is dangerous; single then demands exactly one
            // dangerous action. It is run directly, and the always-yes dialog manager is in place
            // should it ask for confirmation.
            val delete = withTimeout(10_000) { environment.actions.first { actions -> actions.any { it.isDangerous } } }.single { it.isDangerous }
            (delete as RunnableActionDescription).run()
            // Removal is awaited on the provider's list first.
            withTimeout(10_000) { provider.environments.first { it.isEmpty() } }
            // The store is polled every 20 ms rather than read once, so the test does not assume
            // the rewrite lands before the list empties.
            withTimeout(10_000) { while ("build-host" in stores.forPlugin(PluginId("ssh"))["envsJson"].orEmpty()) delay(20) }
        }
    }
}
