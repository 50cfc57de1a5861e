/*
 * Starts the Toolbox frontend by building a Koin container from the frontend module, the app
 * module below and any extra modules, then running the window service. The app module binds
 * platform facts and the data, log and image cache paths. It also builds a rhizome kernel whose
 * changes are rebased against a remote kernel reached over the RPC client. The default coroutine
 * context merges the "raw" context with the kernel context, so the default scope and the image
 * manager run with the kernel in context. The "raw" scope and context, the KrpcClient and the
 * ExitTrigger are resolved from the other modules passed to startKoin.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.currentProcessPid
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.entry.frontend.frontendModule
import com.jetbrains.toolbox.frontend.ToolboxRhizomeRemoteKernelRpc
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.tools.ImageManagerImpl
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.ui.window.ComposeWindowsService

import fleet.kernel.rebase.defaultInstructionSet
import fleet.kernel.rebase.withRebaseLoop

import java.nio.file.Path

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import kotlinx.rpc.withService
import kotlinx.rpc.krpc.client.KrpcClient

import okio.FileSystem

import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.binds
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

/**
 * Extra modules are registered after the two fixed ones, and startKoin sets the global Koin
 * context, so this can start only one application per process.
 */
fun createToolboxApplication(commandLine: CommandLine, additionalKoinModules: List<Module> = emptyList()): KoinApplication {
  Logger.info("Command line: $commandLine, pid: $currentProcessPid")

  val application = startKoin {
    modules(frontendModule, frontendAppModule, *additionalKoinModules.toTypedArray())
  }

  // The window service runs before the container is returned, so callers get it only after run()
  // returns.
  application.koin
    .get<ComposeWindowsService>()
    .run()

  return application
}

val frontendAppModule = module {
  single<Clock> { Clock.System }
  single<Os> { Os.current }
  single<CpuArch> { CpuArch.current }
  single<BuildNumber> { Build.buildNumber }
  single<WellKnownPaths> { StandardPaths }

  // Converted to a java.nio Path because the kernel setup reads this qualified binding as one.
  single<Path>(named("rhizome")) {
    get<WellKnownPaths>().toolboxDataLocation.resolve("rhizome-front").toNioPath()
  }

  single<okio.Path>(named("applicationState")) { get<WellKnownPaths>().toolboxDataLocation.resolve(".appState.front.json") }

  single<okio.Path>(named("log")) { logsDirectory.resolve("toolbox-frontend.latest.log") }
  single<okio.Path>(named("log-dir")) { logsDirectory }
  single<String>(named("log-prefix")) { "toolbox-frontend" }

  single<okio.Path>(named("imageCache")) { get<WellKnownPaths>().toolboxCacheLocation.resolve("icons.txt") }
  // Images live under the data location, while their index file sits under the cache location.
  single<okio.Path>(named("imageCacheDir")) { get<WellKnownPaths>().toolboxDataLocation }

  single<okio.FileSystem> { okio.FileSystem.SYSTEM }

  // Frontend kernel kept in sync with the backend through the remote kernel RPC
  single<CoroutineContext>(named("rhizome")) {
    // All registered EntityType definitions are passed in, and the loop block runs inside a rebase
    // loop against the RPC-backed remote kernel.
    initializeKernel(
        get<CoroutineScope>(named("raw")),
        true,
        getAll<EntityType<*>>(),
        get<Path>(named("rhizome")),
      ) { loopBlock ->
        withRebaseLoop(
          ToolboxRemoteKernel(
            get<KrpcClient>().withService<ToolboxRhizomeRemoteKernelRpc>(),
            this
          ),
          defaultInstructionSet,
          true,
          loopBlock
        )
      }
  }

  // In a CoroutineContext sum, elements of the right side replace same-key elements of the left,
  // so kernel elements win over raw ones.
  single<CoroutineContext> {
    get<CoroutineContext>(named("raw")) + get<CoroutineContext>(named("rhizome"))
  }

  single<CoroutineScope> { CoroutineScope(get<CoroutineContext>()) }

  // Because of createdAtStart, Koin builds this when it starts, and one instance serves both
  // ImageManager and ImageCache.
  single(createdAtStart = true) {
    ImageManagerImpl(
      get<FileSystem>(),
      get<okio.Path>(named("imageCacheDir")),
      get<okio.Path>(named("imageCache")),
      get<ExitTrigger>(),
      get<CoroutineScope>(),
    )
  } binds arrayOf(ImageManager::class, ImageCache::class)
}
