/*
 * Koin modules that wire up desktop-entry support, and every definition inside them is registered
 * only when running on Linux. dotDesktopFilesModule is the entry point: it pulls in the serializer
 * and accessor modules, then registers the shared paths, a refresh handler, an uninstall handler
 * and a name configurator. The cache-update functions are registered as lambdas under string
 * qualifiers, and consumers resolve them by those same strings, so the names must stay in sync.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.extensionRegistrar
import com.jetbrains.toolbox.tools.model.toolConfigurator
import com.jetbrains.toolbox.tools.model.toolRefreshHandler
import com.jetbrains.toolbox.tools.model.toolUninstallHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import java.nio.file.Path
import okio.FileSystem
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Private module, reachable only through the includes in dotDesktopFilesModule.
 */
private val dotDesktopFilesSerializersModule = module {
  if (Os.isLinux) {
    extensionRegistrar {
      DotDesktopFileExtensionRegistrar()
    }
  }
}

val dotDesktopAccessorModule = module {
  if (Os.isLinux) {
    // defines a function that updates the system icon cache at the given location
    single<(Path) -> Unit>(qualifier = named("updateIconCache")) {
      // The trailing semicolon stops Kotlin from parsing the next lambda as a trailing-lambda
      // argument to get(). ShellEnvironment is resolved once, while ProcessRunner is resolved on
      // every call.
      val shellEnvironment = get<ShellEnvironment>();
      { iconCachePath -> updateLinuxIconCache(shellEnvironment, get<ProcessRunner>(), iconCachePath) }
    }

    // defines a function that updates the MIME types cache db at the given location
    single<(okio.Path) -> Unit>(qualifier = named("updateMimeTypesCacheDb")) {
      val shellEnvironment = get<ShellEnvironment>();
      { mimeTypesCacheLocation -> updateMimeTypesCacheDb(shellEnvironment, get<ProcessRunner>(), mimeTypesCacheLocation) }
    }

    // Singleton, so the refresher receives the same instance that is registered here.
    single<SystemCachedDotIconsLocation> { SystemCachedDotIconsLocation(get<WellKnownPaths>()) }

    // The MIME update function is looked up by its qualifier, and its type is inferred from the
    // constructor parameter.
    single<DotDesktopAccessor> {
      DotDesktopAccessorImpl(
        fileSystem = get<FileSystem>(),
        updateMimeTypes = get(named("updateMimeTypesCacheDb")),
      )
    }
  }
}

val dotDesktopFilesModule = module {
  includes(
    dotDesktopFilesSerializersModule,
    dotDesktopAccessorModule,
  )
  if (Os.isLinux) {
    // The refresher and the uninstall handler both read these two paths by qualifier, so they act
    // on the same directories.
    single<okio.Path>(named("dotDesktopFileCommonPath")) { StandardPaths.applicationsLocationFile }
    single<okio.Path>(named("dotDesktopIconsCachePath")) { get<WellKnownPaths>().toolboxDataLocation.resolve("dotDesktopIcons") }

    toolRefreshHandler {
      DotDesktopFileRefresher(
        availableTools = get<AvailableToolsFacade>(),
        dotDesktopAccessor = get<DotDesktopAccessor>(),
        imageManager = get<ImageManager>(),
        toolScanner = get<LocalToolScanner>(),
        dotDesktopFileCommonPath = get(named("dotDesktopFileCommonPath")),
        dotDesktopIconsCachePath = get(named("dotDesktopIconsCachePath")),
        fileSystem = get<FileSystem>(),
        systemCachedDotIconsLocation = get<SystemCachedDotIconsLocation>(),
        updateIconCache = get(named("updateIconCache")),
      )
    }
    // This handler needs both cache updaters, while the refresher needs only the icon one.
    toolUninstallHandler {
      DotDesktopFileUninstallHandler(
        dotDesktopFileCommonPath = get(named("dotDesktopFileCommonPath")),
        dotDesktopIconsCachePath = get(named("dotDesktopIconsCachePath")),
        fileSystem = get<FileSystem>(),
        updateIconsCache = get(named("updateIconCache")),
        updateMimeTypesCacheDb = get(named("updateMimeTypesCacheDb")),
      )
    }
    toolConfigurator {
      DotDesktopFileNameGenerator()
    }
  }
}
