/*
 * Builds Koin dependency-injection containers for the application: a small one for self-update
 * installation mode and a full one for normal runs. For the full container, `getSettings` first
 * reads `SelfSettings` through a short-lived Koin context and stops it. The real container is then
 * started, and its gateway, devcontainer, browser-integration and exception-reporting modules are
 * chosen from those settings and from a caller flag. Both builders call `startKoin`, which
 * registers one global context, so `getSettings` must stop its context before the full container
 * starts. Log, storage and data paths are registered as named singletons, mostly derived from
 * `WellKnownPaths`.
 */
package com.jetbrains.toolbox.entry

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.ApplicationBackgroundState
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.PopupWindows
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.StandardPathsBase
import com.jetbrains.toolbox.getApplicationExecutable
import com.jetbrains.toolbox.deviceId
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.machineId
import com.jetbrains.toolbox.userIdOnMachine
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateColorPalette
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.enterprise.TbeConfigType
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsStorage
import com.jetbrains.toolbox.settings.settingsModule
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.ui.EnvironmentStateColorPaletteImpl
import com.jetbrains.toolbox.ui.services.PopupWindowServiceHandler
import com.jetbrains.toolbox.dotDesktopFiles.dotDesktopAccessorModule
import com.jetbrains.toolbox.accounts.keychainModule
import com.jetbrains.toolbox.osIntegrationManagerModule
import com.jetbrains.toolbox.interop.processRunnerModule
import com.jetbrains.toolbox.shell.shellEnvironmentModule
import com.jetbrains.toolbox.gateway.gatewayModule
import com.jetbrains.toolbox.gateway.dummyGatewayModule
import com.jetbrains.toolbox.gateway.coreGatewayModule
import com.jetbrains.toolbox.gateway.pluginManagement.gatewayAutoupdateModule
import com.jetbrains.toolbox.agentNetworkApiUtils.agentNetworkApiUtilsModule
import com.jetbrains.toolbox.rpc.rpcClientModule
import com.jetbrains.toolbox.devcontainers.devcontainersModule
import com.jetbrains.toolbox.devcontainers.dummyDevcontainersModule
import com.jetbrains.toolbox.docker.dockerModule
import com.jetbrains.toolbox.ea.eaModule
import com.jetbrains.toolbox.ea.eaModuleWithDummySubmitter
import com.jetbrains.toolbox.extension.extensionIntegrationModule
import com.jetbrains.toolbox.tbe.test.access.tbeTestAccess
import com.jetbrains.toolbox.webserver.webserverModule
import com.jetbrains.toolbox.app.bootstrap.appBootstrapModule
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.datetime.Clock
import okio.Path
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

/**
 * Holds no state of its own; every container it builds lives in Koin's global context until
 * `stopKoin` is called.
 */
object ToolboxContainerCreator {
  /**
   * Minimal container used in self-update installation mode.
   */
  fun createToolboxInstallModeContainer(bootstrapModule: Module, commandLine: CommandLine): Koin {
    // Only the bootstrap, OS-integration, process, settings and shell modules are included here,
    // so anything that needs gateway, UI or plugin services cannot be resolved in install mode.
    val selfUpdateInstallationModeModule = module {
      includes(
        bootstrapModule,
        dotDesktopAccessorModule,
        keychainModule,
        osIntegrationManagerModule,
        processRunnerModule,
        settingsModule,
        shellEnvironmentModule
      )

      // `SupervisorJob` keeps one failing child coroutine from cancelling its siblings, and all of
      // them run on the IO dispatcher.
      single<CoroutineContext> {
        SupervisorJob() + Dispatchers.IO + CoroutineName("Global Toolbox Context")
      }

      // The scope wraps the single shared context, so cancelling its job cancels every coroutine
      // launched from either binding.
      single<CoroutineScope> {
        CoroutineScope(get<CoroutineContext>())
      }

      single<Path>(named("log")) {
        logsDirectory.resolve("toolbox.latest.log")
      }

      single<Path>(named("log-dir")) { logsDirectory }

      single<String>(named("log-prefix")) { "toolbox" }

      // Same storage file as the full container, so settings written in install mode are read back
      // in a normal run.
      single<Path>(named("storage")) {
        get<WellKnownPaths>().toolboxDataLocation.resolve(".storage.json")
      }

      single { commandLine }
      single { Os.current }
    }

    // `startKoin` throws if a global Koin context is already running, so this must not be called
    // while another container is active.
    return startKoin { modules(selfUpdateInstallationModeModule) }.koin
  }

  fun createFullToolboxContainer(
    bootstrap: Module,
    commandLine: CommandLine,
    pluginApiClassLoader: ClassLoader,
    additionalKoinModules: List<Module>,
    submitExceptionsToAnalyzer: Boolean
  ): Koin {
    val appModule = module {
      includes(bootstrap)

      single {
        // Picks the end-user agreement variant once per process: an EAP build gets the
        // EAP-specific keys, page and `true` flag, and any other build gets the regular ones with
        // `false`.
        if (Build.isEAP) EuaConfig(
          "ij_euaeap_accepted_version",
          "JetBrains.Accepted.euaEap",
          "euaEap.html",
          true
        )
        else EuaConfig(
          "eua_accepted_version",
          "JetBrains.Accepted.eua",
          "eua.html",
          false
        )
      }

      // Registered after `bootstrap`, so `appBootstrapModule` can depend on what the caller's
      // bootstrap module provides.
      includes(appBootstrapModule)

      single<Clock> { Clock.System }
      // Both clock types are asked for: the kotlinx.datetime one and the standard library's
      single<kotlin.time.Clock> { kotlin.time.Clock.System }

      single<Os> { Os.current }
      single<CpuArch> { CpuArch.current }

      single<BuildNumber> { Build.buildNumber }

      // Some consumers need `java.nio.file.Path` instead of okio `Path`, which is why the rhizome,
      // log and cache directories also have `-nio` or nio-typed bindings.
      single<java.nio.file.Path>(named("rhizome")) {
        get<WellKnownPaths>().toolboxDataLocation.resolve("rhizome").toNioPath()
      }

      single<Path>(named("storage")) {
        get<WellKnownPaths>().toolboxDataLocation.resolve(".storage.json")
      }

      single<Path>(named("applicationState")) {
        get<WellKnownPaths>().toolboxDataLocation.resolve(".appState.json")
      }

      single<Path>(named("accounts")) {
        get<WellKnownPaths>().toolboxDataLocation.resolve("accounts.json")
      }

      single<Path>(named("log")) {
        logsDirectory.resolve("toolbox.latest.log")
      }

      single<Path>(named("log-dir")) { logsDirectory }

      single<java.nio.file.Path>(named("log-dir-nio")) { logsDirectory.toNioPath() }

      single<String>(named("log-prefix")) { "toolbox" }

      single<Path>(named("cacerts")) {
        get<WellKnownPaths>().toolboxDataLocation.resolve("cacerts")
      }

      single<java.nio.file.Path>(named("cache-dir-nio")) {
        get<WellKnownPaths>().toolboxCacheLocation.toNioPath()
      }

      single<Path>(named("imageCache")) {
        get<WellKnownPaths>().toolboxCacheLocation.resolve("icons.txt")
      }

      single<Path>(named("imageCacheDir")) {
        get<WellKnownPaths>().toolboxDataLocation
      }

      single<Path>(named("chatsDirectory")) {
        get<WellKnownPaths>().toolboxDataLocation.resolve("chats")
      }

      single<Path>(named("mcpConfig")) {
        get<WellKnownPaths>().toolboxDataLocation.resolve("mcp.json")
      }

      single<Path>(named("channelDirectory")) {
        get<WellKnownPaths>().toolboxDataLocation.resolve("channels")
      }

      // Resolved from a fresh `StandardPathsBase("Toolbox")` rather than the injected
      // `WellKnownPaths`, so this directory does not follow whatever root `WellKnownPaths` is
      // bound to.
      single<Path>(named("preinstalledChannelDirectory")) {
        val previousStandardPaths = StandardPathsBase("Toolbox")
        previousStandardPaths.toolboxDataLocation.resolve("preinstalled")
      }

      single<Path>(named("internalToolsDirectory")) {
        get<WellKnownPaths>().toolboxDataLocation.resolve("internal-tools")
      }

      single<Path>(named("pluginDataDirectory")) {
        StandardPaths.pluginDataPath
      }

      single<Path>(named("portsDirectory")) {
        get<WellKnownPaths>().toolboxCacheLocation.resolve("ports")
      }

      // The enum value is the qualifier, so the two config files share a type and a name but are
      // told apart by whether they come from the user data root or the system data root.
      single<Path>(TbeConfigType.USER) {
        get<WellKnownPaths>().toolboxDataLocation.resolve("enterprise-config.json")
      }

      single<Path>(TbeConfigType.ADMIN) {
        get<WellKnownPaths>().toolboxSystemDataLocation.resolve("enterprise-config.json")
      }

      single<String>(named("userId")) { userIdOnMachine() }

      single<String>(named("machineId")) { machineId() }

      single<String>(named("deviceId")) { deviceId() }

      single { commandLine }

      single<EnvironmentStateColorPalette> { EnvironmentStateColorPaletteImpl }

      // `getApplicationExecutable()` runs each time the provider is invoked, not once when the
      // singleton is created.
      single<ExecutablePathProvider> {
        ExecutablePathProvider { getApplicationExecutable().toString() }
      }

      // Also bound as `StationServiceRequestHandler`, so code asking for that interface gets this
      // instance; its three dependencies are resolved lazily on first use.
      single<PopupWindowServiceHandler>(named("/test/station/projectPopup")) {
        PopupWindowServiceHandler(
          get<PopupWindows>(),
          get<ToolManager>(),
          get<DiscoveryService>(),
        )
      } bind StationServiceRequestHandler::class

      single {
        // Receives the Koin scope so it can fetch its own dependencies later instead of at
        // construction time.
        BackgroundStateImpl(this)
      } bind ApplicationBackgroundState::class

      single<ClassLoader>(qualifier = named("plugin-api-classloader")) { pluginApiClassLoader }
    }

    // Must run before the `startKoin` below, because `getSettings` starts and then stops its own
    // global context.
    val selfSettings = getSettings(bootstrap)

    return startKoin {

      logger(KoinLogger())

      // With `internal.gateway` true, four real modules are loaded; with false, only
      // `dummyGatewayModule` is loaded.
      val gatewayModules =
        if (selfSettings.internal.gateway) arrayOf(
          gatewayModule,
          gatewayAutoupdateModule,
          agentNetworkApiUtilsModule,
          rpcClientModule,
        ) else arrayOf(dummyGatewayModule)

      // Both flags are required: `gateway = true` with `enableDevcontainersIntegration = false`
      // still yields `dummyDevcontainersModule`.
      val devContainerModules =
        if (selfSettings.internal.gateway && selfSettings.internal.enableDevcontainersIntegration) arrayOf(
          devcontainersModule, dockerModule
        ) else arrayOf(dummyDevcontainersModule)

      val eaModuleToUse = if (submitExceptionsToAnalyzer) eaModule else eaModuleWithDummySubmitter

      // `listOfNotNull` drops the browser-integration module when `takeIf` yields null. The
      // caller's extra modules, `tbeTestAccess` and `webserverModule` are appended after the
      // built-in ones.
      modules(
        listOfNotNull(
          appModule,
          eaModuleToUse,
          mainModule,
          coreGatewayModule,
          extensionIntegrationModule.takeIf { selfSettings.internal.browserIntegration },
          *gatewayModules,
          *devContainerModules,
        ) + additionalKoinModules + tbeTestAccess + webserverModule
      )
    }.koin
  }

  /**
   * Temporarily starts a global Koin with only settings and bootstrap modules, to read settings
   * before the full module set is chosen.
   */
  private fun getSettings(boostrapModule: Module): SelfSettings {
    try {
      val koin = startKoin {
        modules(settingsModule, boostrapModule)
      }
      return koin.koin.get<SettingsStorage>().readSettings()
    } catch (e: Throwable) {
      Logger.error(e, "Failed to read settings")
      // Rethrown after logging, so a settings read failure aborts creation of the full container.
      throw e
    } finally {
      // Runs on success and failure alike, freeing the global context so the next `startKoin` call
      // does not fail.
      stopKoin()
    }
  }
}
