package com.jetbrains.toolbox.tools

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.tools.launcher.LinuxProcessLauncher
import com.jetbrains.toolbox.tools.launcher.LocalToolLauncher
import com.jetbrains.toolbox.tools.launcher.MacOSProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.launcher.WindowsProcessLauncher
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.provider.IntelliJDetectedToolInfoProvider
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolPathManagerImpl
import com.jetbrains.toolbox.tools.provider.linux.IJLikeLinuxDesktopFileFilter
import com.jetbrains.toolbox.tools.provider.linux.LinuxDesktopFileFilter
import com.jetbrains.toolbox.tools.provider.linux.LinuxDesktopFileScanner
import com.jetbrains.toolbox.tools.uninstaller.LinuxToolUninstaller
import com.jetbrains.toolbox.tools.uninstaller.MacOsToolUninstaller
import com.jetbrains.toolbox.tools.uninstaller.WindowsToolUninstaller
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

private val clientToolExtensionSerializersModule: Module = module {
        factory<ExtensionRegistrar>(qualifier = named<ClientToolExtensionRegistrar>()) {
            ClientToolExtensionRegistrar()
        }
    }

/*
* This module contains tool-related services that should NOT be loaded upon the application launch
* */
private val lazyToolsModule: Module = module {
    // As a factory, this returns a new registrar on every lookup, keyed by the class-name
    // qualifier.
    factory<ExtensionRegistrar>(qualifier = named<LinuxExtensionRegistrar>()) {
        LinuxExtensionRegistrar()
    }

    single<ProcessLauncher> {
        // The `when` covers every Os value with no else branch, so a new Os constant will not
        // compile until it gets a launcher here. The choice is made once, on first lookup, because
        // this is a single.
        when (get<Os>()) {
            Os.Linux -> LinuxProcessLauncher(
                processes = get(),
                fileSystem = get(),
            )

            Os.Mac -> MacOSProcessLauncher(
                fileSystem = get(),
                pListHelper = get(),
                processes = get())

            Os.Windows -> WindowsProcessLauncher(
                fileSystem = get(),
                processes = get()
            )
        }
    }

    single<ToolLauncher> {
        LocalToolLauncher(
            processLauncher = get(),
            toolManager = get(),
        )
    }

    single<ToolUninstaller> {
        when (get<Os>()) {
            Os.Linux -> LinuxToolUninstaller(
                fileSystem = get(),
                fileUtils = get(),
                pathLockInspector = get(),
            )

            Os.Mac -> MacOsToolUninstaller(
                fileSystem = get(),
                internalToolsDirectory = get(named("internalToolsDirectory")),
                fileUtils = get(),
                pathLockInspector = get(),
            )

            Os.Windows -> WindowsToolUninstaller(
                pathLockInspector = get(),
                fileSystem = get(),
                fileUtils = get(),
            )
        }
    }

    single<ToolRunningStatusChecker> {
        ToolRunningStatusCheckerImpl(processLister = get())
    }

    single {
        IJLikeLinuxDesktopFileFilter()
    } bind LinuxDesktopFileFilter::class

    localToolPathProvider {
        LinuxDesktopFileScanner(
            fileSystem = get(),
            filters = getAll()
        )
    }

    single<LocalToolPathManager> {
        // getAll() injects every definition bound to the path-provider type. Any provider
        // registered later in this module is scanned too.
        LocalToolPathManagerImpl(
            pathProviders = getAll(),
            scanIntervalInSeconds = if (get<Os>() == Os.Mac) 2 else 1,
        )
    }

    single {
        IntelliJDetectedToolInfoProvider(
            operatingSystem = get(),
            fileSystem = get()
        )
    }
}

/*
* This module contains tool-related services that should be loaded upon the application launch
* */
private val eagerToolsModule: Module = module {}

private val toolsModule: Module = module {
    includes(eagerToolsModule, lazyToolsModule)
}

fun getToolsModule(): Module = toolsModule
