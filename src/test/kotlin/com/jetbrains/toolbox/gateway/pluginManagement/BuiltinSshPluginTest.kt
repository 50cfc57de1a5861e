package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.Keychain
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
import java.lang.reflect.Proxy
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

class BuiltinSshPluginTest {
    /** An interface whose calls answer nothing; the SSH plugin's start does not use them. */
    private inline fun <reified T : Any> idle(): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
            when (method.name) {
                "equals" -> proxy === args[0]
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> T::class.java.simpleName
                else -> if (method.returnType == java.lang.Boolean.TYPE) false else null
            }
        } as T

    @Test
    fun `the plugin manager loads the built-in SSH plugin and gets its remote provider`(@TempDir dir: Path) = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val kernel = initializeKernel(scope, false, emptyList(), dir.resolve("kernel"))
        val appScope = CoroutineScope(scope.coroutineContext + kernel + TracerContextElement())
        val settings = object : SettingsManager {
            override val settings = MutableStateFlow(SelfSettings())
            override fun updateSettings(transform: (SelfSettings) -> SelfSettings) { settings.value = transform(settings.value) }
        }
        val environments = DevEnvironmentManagerImpl(scope)
        val i18n = I18n(Locale.ENGLISH)
        val paths = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WellKnownPaths::class.java)) { _, method, _ ->
            if (method.name == "getToolboxCacheLocation") dir.resolve("cache").toOkioPath() else null
        } as WellKnownPaths
        stopKoin()
        startKoin {
            modules(module {
                single<SettingsManager> { settings }
                single<DevEnvironmentManager> { environments }
                single<I18n> { i18n }
                single<SshClient> { idle() }
                single<UIGlobalState> { idle() }
                single<WindowManager> { idle() }
                single<SnackbarManager> { idle() }
                single<DialogManager> { idle() }
                single<LocalDesktopManager> { idle() }
                single { IntellijSshConfigManager(idle<ToolManager>(), IntellijSshConfigImporter(FileSystem.SYSTEM), idle<IntellijDirectoriesPathResolver>()) }
                single { IdeConnectionRequestHandler(idle<ToolHintParser>(), environments, { idle() }, idle<CustomLaunchService>(), scope) }
            })
        }
        try {
            val settingsStores = object : PluginsSettingsProvider {
                override fun forPlugin(id: PluginId): PluginSettingsStore = object : PluginSettingsStore, MutableMap<String, String> by HashMap() {}
            }
            val tracker = ClientConnectionTracker(idle(), idle(), idle())
            val associations = ToolToConnectionAssociationManager()
            val launchManagers = RemoteToolLaunchManagerFactory(
                HostConnectionMethodsFactory(idle(), idle(), JBClientManager(idle(), idle(), idle(), scope), idle(), idle(), tracker, idle(), idle(), scope),
                RemoteToolLaunchHelperFactory(AirProtocolHandler(idle(), idle(), AirManager(idle(), idle()), idle(), idle(), idle(), idle(), i18n), idle()),
                associations, idle(), idle(),
            )
            val wrapperFactory = JavaPluginApiWrapperFactory(
                idle(), settingsStores, idle<RawInterfacesFactory>(), PluginSecretStoreProviderImpl(idle<Keychain>()),
                PluginDataDirectoryProviderImpl(FileSystem.SYSTEM, dir.resolve("plugins").toOkioPath()), idle(),
                idle<RemoteDevLogArchiveCollector>(), emptyList(), SshPasswordStore(idle()), emptyList(), appScope, idle<StatisticsManager>(),
                idle(), associations, tracker, idle(), idle(), launchManagers,
            )
            val fetcher = MarketplacePluginFetcher(idle(), paths, idle<ImageManager>(), FileSystem.SYSTEM)
            val registry = InstalledPluginsRegistry()
            val manager = PluginManagerImpl(
                environments, FileSystem.SYSTEM, wrapperFactory, paths, idle(), settings, javaClass.classLoader, fetcher,
                MarketplaceProgressUtil(), scope, idle(), idle(), i18n, registry,
                MarketplacePluginsProvider(fetcher, settings, scope, registry.plugins, idle(), i18n),
            )
            withTimeout(30_000) { manager.awaitInitialLoading() }

            val ssh = environments.providers.value.single { it.id == DevEnvironmentProviderId("ssh") }
            assertEquals("SSH", ssh.name)
            assertTrue(ssh.canCreateNewEnvironments)
            assertTrue(PluginId("ssh") in manager.alreadyInstalledPlugins.value)
        } finally {
            stopKoin()
            // Waits for the plugin's and the kernel's coroutines, which write into the temporary folder.
            scope.coroutineContext[Job]!!.cancelAndJoin()
        }
    }
}
