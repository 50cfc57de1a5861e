/*
 * Wires the shell-launcher feature into Koin dependency injection: a shell environment, launcher
 * naming, executable resolution, per-OS launcher script generators and the manager that ties them
 * together. shellModule includes lazyShellModule, which itself pulls in the serializer and
 * environment modules, so loading shellModule alone brings in every definition. Two resolver
 * chains run side by side: the unqualified one finds a tool's own launch executable, and the one
 * under the "air" qualifier finds a bundled air binary inside the tool's install directory. On
 * Windows only, a bash launcher manager is added and receives launcher state changes.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.shell.creator.ShellLauncherCreator
import com.jetbrains.toolbox.shell.creator.ShellLauncherCreatorImpl
import com.jetbrains.toolbox.shell.generator.LinuxCommonLauncherGenerator
import com.jetbrains.toolbox.shell.generator.MacIntellijLauncherGenerator
import com.jetbrains.toolbox.shell.generator.ShellLauncherGenerator
import com.jetbrains.toolbox.shell.generator.WindowsBashLauncherGenerator
import com.jetbrains.toolbox.shell.generator.WindowsIntellijLauncherGenerator
import com.jetbrains.toolbox.shell.name.ShellLauncherDefaultNameResolver
import com.jetbrains.toolbox.shell.name.ShellLauncherDefaultNameResolverImpl
import com.jetbrains.toolbox.shell.name.ShellLauncherNameResolver
import com.jetbrains.toolbox.shell.name.ShellLauncherNameResolverImpl
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidator
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidatorImpl
import com.jetbrains.toolbox.shell.resolver.ExecutablePathResolver
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver
import com.jetbrains.toolbox.shell.resolver.ExecutableResolverImpl
import com.jetbrains.toolbox.shell.resolver.MacExecutablePathResolver
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler

import org.koin.core.module.dsl.createdAtStart
import org.koin.core.module.dsl.withOptions
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

private val shellSerializersModule = module {
  // A factory, so each lookup builds a new registrar; the type qualifier lets this binding sit
  // beside other ExtensionRegistrar bindings.
  factory<ExtensionRegistrar>(TypeQualifier(ShellLauncherExtensionRegistrar::class)) { ShellLauncherExtensionRegistrar() }
}

val shellEnvironmentModule = module {
  // One instance serves lookups by both the implementation type and the ShellEnvironment
  // interface.
  single<ShellEnvironmentImpl> {
    ShellEnvironmentImpl(
      fileSystem = get(),
      os = get(),
      coroutineScope = get()
    )
  }.bind<ShellEnvironment>()
}

private val lazyShellModule = module {
  includes(
    shellSerializersModule,
    shellEnvironmentModule
  )

  single<ShellLauncherConfigurator> {
    ShellLauncherConfigurator(
      extensionFactory = get(),
      availableToolsFacade = get()
    )
  }

  // Both this and the ToolRefreshHandler binding below return the same ShellLauncherConfigurator
  // singleton rather than building a second one.
  single<ToolConfigurator>(TypeQualifier(ShellLauncherConfigurator::class)) {
    get<ShellLauncherConfigurator>()
  }

  single<ToolRefreshHandler>(TypeQualifier(ShellLauncherConfigurator::class)) {
    get<ShellLauncherConfigurator>()
  }

  single<ShellLaunchersDirectoryManager> {
    ShellLaunchersDirectoryManagerImpl(
      osIntegrationManager = get(),
      settingsManager = get(),
      shellEnvironment = get(),
      fileSystem = get(),
      wellKnownPaths = get(),
      coroutineScope = get()
    )
  }

  single<ShellLauncherNameValidator> {
    ShellLauncherNameValidatorImpl()
  }

  single<ShellLauncherNameResolver> {
    ShellLauncherNameResolverImpl()
  }

  single<ShellLauncherDefaultNameResolver> {
    // Passed without a constructor call, so the single instance is the Kotlin object itself.
    ShellLauncherDefaultNameResolverImpl
  }

  single<InstalledToolProvider> {
    InstalledToolProviderImpl(
      toolManagerProvider = get(),
      shellLauncherNameResolver = get()
    )
  }

  single<ShellLaunchersToolExtensionFactory> {
    ShellLaunchersToolExtensionFactoryImpl(
      shellLauncherDefaultNameResolver = get(),
      installedToolProvider = get()
    )
  }

  // Qualifier shared by the air resolver, the air ExecutableResolver and every consumer that asks
  // for them.
  val air = named("air")

  single<ShellLauncherCreator> {
    ShellLauncherCreatorImpl(
      applicationFullNameVersion = Build.applicationFullNameVersion,
      intellijLauncherGenerator = get(),
      airExecutableResolver = get(air),
      fileSystem = get()
    )
  }

  // On Mac the executable path comes from the plist; everywhere else it is the tool's command, and
  // a tool with no command makes resolution throw IllegalStateException.
  single<ExecutablePathResolver> {
    val os = get<Os>()
    if (os == Os.Mac) {
      MacExecutablePathResolver(
        fileSystem = get(),
        plistResolver = get()
      )
    } else {
      ExecutablePathResolver { tool ->
        tool.command ?: error("Tool '${tool.installDir}' has no launch command")
      }
    }
  }

  // Maps the install directory to the bundled air binary by fixed relative path, e.g. on Linux an
  // installDir of /opt/tool gives /opt/tool/lib/app/bin/air.
  single<ExecutablePathResolver>(air) {
    when (Os.current) {
      Os.Linux -> {
        ExecutablePathResolver { tool ->
          tool.installDir.resolve("lib/app/bin/air")
        }
      }
      Os.Mac -> {
        ExecutablePathResolver { tool ->
          tool.installDir.resolve("Contents/app/bin/air")
        }
      }
      Os.Windows -> {
        ExecutablePathResolver { tool ->
          tool.installDir.resolve("app/bin/air.exe")
        }
      }
    }
  }

  single<ExecutableResolver> {
    ExecutableResolverImpl(
      fileSystem = get(),
      executablePathResolver = get()
    )
  }

  // Same implementation as the unqualified resolver, but fed the air path resolver, so callers
  // asking with the air qualifier get the bundled binary.
  single<ExecutableResolver>(air) {
    ExecutableResolverImpl(
      fileSystem = get(),
      executablePathResolver = get(air)
    )
  }

  // The generator class is chosen by the injected Os, and each one resolves executables through
  // the unqualified chain.
  single<ShellLauncherGenerator> {
    val os = get<Os>()

    when (os) {
      Os.Linux -> {
        LinuxCommonLauncherGenerator(
          applicationFullNameVersion = Build.applicationFullNameVersion,
          executableResolver = get()
        )
      }
      Os.Mac -> {
        MacIntellijLauncherGenerator(
          applicationFullNameVersion = Build.applicationFullNameVersion,
          executableResolver = get()
        )
      }
      Os.Windows -> {
        WindowsIntellijLauncherGenerator(
          applicationFullNameVersion = Build.applicationFullNameVersion,
          executableResolver = get()
        )
      }
    }
  }

  // Checked once while the module is built, so on other systems these two definitions are never
  // registered.
  if (Os.isWindows()) {
    single<WindowsBashLauncherGenerator> {
      WindowsBashLauncherGenerator(
        applicationFullNameVersion = Build.applicationFullNameVersion,
        executableResolver = get(),
        globalExecutableResolver = get(air)
      )
    }

    // Also bound as a ShellLaunchersStateListener so the getAll() lookup below collects it.
    single<WindowsBashLaunchersManager> {
      WindowsBashLaunchersManager(
        windowsBashLauncherGenerator = get(),
        fileSystem = get()
      )
    }.bind<ShellLaunchersStateListener>()
  }
}

val shellModule = module {
  includes(lazyShellModule)

  // getAll() gathers every ShellLaunchersStateListener binding, which is empty off Windows unless
  // other modules add some; createdAtStart builds this manager and its dependencies when Koin
  // starts, not on first use.
  single<ShellLaunchersManagerImpl> {
    ShellLaunchersManagerImpl(
      shellLaunchersDirectoryManager = get(),
      toolManager = get(),
      shellLauncherCreator = get(),
      shellLauncherNameResolver = get(),
      installedToolProvider = get(),
      fileSystem = get(),
      shellLaunchersStateListeners = getAll(),
      coroutineScope = get()
    )
  }.withOptions { createdAtStart() }

}
