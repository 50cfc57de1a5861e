package com.jetbrains.toolbox

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.managers.CancellingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterInstallStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterUpdateStateWorker
import com.jetbrains.toolbox.managers.InstallingStateWorker
import com.jetbrains.toolbox.managers.PatchingStateWorker
import com.jetbrains.toolbox.managers.RefreshingPendingSelfUpdateStateWorker
import com.jetbrains.toolbox.managers.RefreshingPendingToolUpdateStateWorker
import com.jetbrains.toolbox.managers.SelfUpdatePendingStateWorker
import com.jetbrains.toolbox.managers.SelfUpdateStateWorker
import com.jetbrains.toolbox.managers.ToolStopHelper
import com.jetbrains.toolbox.managers.UpdatePendingStateWorker
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.platform.tools.BuildMapper
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.ToolProcessManagerProvider
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ExternalInstaller
import com.jetbrains.toolbox.tools.model.ExternalUninstaller
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolPostInstaller
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTracker
import kotlin.time.Clock
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Factories the Koin core module definitions use to build the state workers from the scope.

private fun createPatchingStateWorker(scope: Scope, params: ParametersHolder): PatchingStateWorker {
    val fileSystem: FileSystem = scope.get()
    val fileUtils: FileUtils = scope.get()
    val shellEnvironment: ShellEnvironment = scope.get()
    val processRunner: ProcessRunner = scope.get()
    return PatchingStateWorker(fileSystem, fileUtils, shellEnvironment, processRunner)
}

private fun createInstallingStateWorker(scope: Scope, params: ParametersHolder): InstallingStateWorker {
    val toolUninstaller: ToolUninstaller = scope.get()
    val toolScanner: LocalToolScanner = scope.get()
    val toolInstanceHelper: ToolInstanceHelper = scope.get()
    // getAll yields an empty list when nothing of the type is registered, so installs proceed
    // without post-install or external steps rather than failing resolution.
    val toolPostInstallers: List<ToolPostInstaller> = scope.getAll()
    val externalInstallers: List<ExternalInstaller> = scope.getAll()
    val externalUninstallers: List<ExternalUninstaller> = scope.getAll()
    val fileSystem: FileSystem = scope.get()
    val clock: Clock = scope.get()
    val os: Os = scope.get()
    // Passes the live StateFlow rather than its current value, so the worker sees settings changed
    // after it was created.
    val settings: StateFlow<AppSettings> = scope.get<SettingsManager>().settings
    val buildMapper = scope.get<BuildMapper>()
    // Arguments are positional and must stay in the constructor's order.
    return InstallingStateWorker(
        toolUninstaller,
        toolScanner,
        toolInstanceHelper,
        toolPostInstallers,
        externalInstallers,
        externalUninstallers,
        fileSystem,
        clock,
        os,
        settings,
        buildMapper,
        scope.get<InstallationProgressTracker.Factory>(),
    )
}

/**
 * Resolves whatever definition is registered for InstallingStateWorker instead of building a new
 * one here, so this binding follows that definition's lifetime. If none is registered, scope.get
 * throws.
 */
private fun getInstallingStateWorker(scope: Scope, params: ParametersHolder): InstallingStateWorker {
    return scope.get<InstallingStateWorker>()
}

private fun createSelfUpdateStateWorker(scope: Scope, params: ParametersHolder): SelfUpdateStateWorker {
    val commandLine: CommandLine = scope.get()
    val fileSystem: FileSystem = scope.get()
    val processLauncher: ProcessLauncher = scope.get()
    val windowManager: WindowManager = scope.get()
    val os: Os = scope.get()
    val exitTrigger: ExitTrigger = scope.get()
    val osIntegrationManager: OSIntegrationManager = scope.get()
    
    // Every other dependency is required and scope.get throws if it is missing. The PlistResolver
    // is optional, and the worker receives null when the scope has no definition for it.
    return SelfUpdateStateWorker(
        commandLine,
        fileSystem,
        processLauncher,
        windowManager,
        os,
        exitTrigger,
        osIntegrationManager,
        scope.getOrNull<PlistResolver>(),
    )
}

private fun createSelfUpdatePendingStateWorker(scope: Scope, params: ParametersHolder): SelfUpdatePendingStateWorker {
    val backgroundTaskScheduler: BackgroundTaskScheduler = scope.get()
    val appRestartInhibitor: AppRestartInhibitor = scope.get()
    val applicationBackgroundState: ApplicationBackgroundState = scope.get()
    
    return SelfUpdatePendingStateWorker(
        backgroundTaskScheduler,
        appRestartInhibitor,
        applicationBackgroundState,
    )
}

private fun createConfiguringAfterInstallStateWorker(scope: Scope, params: ParametersHolder): ConfiguringAfterInstallStateWorker {
    // One registered ToolConfigurator list is split by subtype. A configurator implementing both
    // ToolInstallConfigurator and ToolUpdateConfigurator reaches both workers. If none matches,
    // the worker gets an empty list, not an error.
    return ConfiguringAfterInstallStateWorker(
        scope.getAll<ToolConfigurator>().filterIsInstance<ToolInstallConfigurator>()
    )
}

private fun createConfiguringAfterUpdateStateWorker(scope: Scope, params: ParametersHolder): ConfiguringAfterUpdateStateWorker {
    // Same split as the install worker, keeping only the update-side configurators.
    return ConfiguringAfterUpdateStateWorker(
        scope.getAll<ToolConfigurator>().filterIsInstance<ToolUpdateConfigurator>()
    )
}

private fun createUpdatePendingStateWorker(scope: Scope, params: ParametersHolder): UpdatePendingStateWorker {
    val toolUninstaller: ToolUninstaller = scope.get()
    val toolProcessManagerProvider: ToolProcessManagerProvider = scope.get()
    val toolStopHelper: ToolStopHelper = scope.get()

    return UpdatePendingStateWorker(
        toolUninstaller,
        toolProcessManagerProvider,
        toolStopHelper,
    )
}

private fun createRefreshingPendingSelfUpdateStateWorker(scope: Scope, params: ParametersHolder): RefreshingPendingSelfUpdateStateWorker {
    return RefreshingPendingSelfUpdateStateWorker(scope.get<ChangeOptionsCalculator>())
}

private fun createRefreshingPendingToolUpdateStateWorker(scope: Scope, params: ParametersHolder): RefreshingPendingToolUpdateStateWorker {
    return RefreshingPendingToolUpdateStateWorker(scope.get<ChangeOptionsCalculator>())
}

private fun createCancellingPendingUpdateStateWorker(scope: Scope, params: ParametersHolder): CancellingPendingUpdateStateWorker {
    return CancellingPendingUpdateStateWorker(scope.get<FileSystem>())
}
