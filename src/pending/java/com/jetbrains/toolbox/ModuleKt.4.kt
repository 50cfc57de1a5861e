package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.installCommands.InstallCommandFactory
import com.jetbrains.toolbox.installCommands.InstallCommandHandlers
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.lifecycle.AppLifecycleTrackerImpl
import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.managers.ToolCleanupManagerImpl
import com.jetbrains.toolbox.managers.ToolManagerImpl
import okio.Path
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Qualifier under which the offline mode config is looked up; a plain get() without it would ask
 * for the unqualified binding of that type.
 */
private val offlineModeConfig: StringQualifier = named("offlineModeConfig")

private fun provideToolManager(scope: Scope, it: ParametersHolder): ToolManager {
    // Each get() resolves by the type of the matching constructor parameter, so every parameter
    // type needs a binding in this scope.
    return ToolManagerImpl(
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        // set only for non-snapshot builds started without an install command
        !Build.isSNAPSHOT && scope.get<CommandLine>().installCommand.isNullOrEmpty(),
    )
}

private fun provideAppRestartInhibitor(scope: Scope, it: ParametersHolder): AppRestartInhibitor =
    AppRestartInhibitorImpl()

private fun provideToolManagerProvider(scope: Scope, it: ParametersHolder): ToolManagerProvider {
    return object : ToolManagerProvider {
        /**
         * Resolves from the scope on every call rather than once, so holders of this provider do
         * not need a ToolManager at injection time.
         */
        override fun getToolManager(): ToolManager {
            return scope.get()
        }

    }
}

private fun provideToolCleanupManager(scope: Scope, it: ParametersHolder): ToolCleanupManager {
    return ToolCleanupManagerImpl(scope.get(), scope.get())
}

private fun provideToolboxVersionUpdateDialogManager(scope: Scope, it: ParametersHolder): ToolboxVersionUpdateDialogManager {
    return ToolboxVersionUpdateDialogManager()
}

private fun provideInstallCommandFactory(scope: Scope, it: ParametersHolder): InstallCommandFactory {
    return InstallCommandFactory()
}

private fun provideInstallCommandHandlers(scope: Scope, it: ParametersHolder): InstallCommandHandlers {
    return InstallCommandHandlers(
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get()
    )
}

private fun provideAppLifecycleTracker(scope: Scope, it: ParametersHolder): AppLifecycleTracker {
    return AppLifecycleTrackerImpl(
        scope.get(),
        scope.get(),
    )
}

private fun provideLocalLogCollector(scope: Scope, it: ParametersHolder): LocalLogCollector {
    return LocalLogCollectorImpl(
        scope.get(),
        scope.get(named("log-dir")),
        scope.get(),
    )
}

/**
 * The offline config file always sits directly in the Toolbox data directory, e.g.
 * <data>/offline_config.json.
 */
private fun provideOfflineConfigPath(scope: Scope, it: ParametersHolder): Path {
    return scope.get<WellKnownPaths>().toolboxDataLocation.resolve("offline_config.json")
}

private fun provideOfflineModeManager(scope: Scope, it: ParametersHolder): OfflineModeManager {
    return OfflineModeManagerImpl(
        scope.get<CommandLine>().offlineMode,
        scope.get(offlineModeConfig),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
    )
}
