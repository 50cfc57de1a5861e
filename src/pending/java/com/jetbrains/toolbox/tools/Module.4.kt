package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.air.AirStatusManager
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.IntelliJStatusManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.process.workers.DiscoveringStateWorker
import com.jetbrains.toolbox.tools.process.workers.DiscoveringViaStatusStateWorker
import com.jetbrains.toolbox.tools.process.workers.ExitingStateWorker
import com.jetbrains.toolbox.tools.process.workers.LaunchingStateWorker
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTracker
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTrackerFactory
import com.jetbrains.toolbox.tools.recovery.RecoveryManager
import com.jetbrains.toolbox.tools.recovery.RecoveryManagerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import org.koin.core.qualifier.StringQualifier
import org.koin.core.scope.Scope

// Factory functions that the module uses to build tool launch, process,
// recovery and build-query services from the Koin scope.

private val Scope.applicationInfoService: ApplicationInfoService
    get() = ApplicationInfoServiceImpl(getAll<TaggedApplication>())

/**
 * Like the other getters here, this constructs a fresh instance per access; sharing depends on how
 * the definition using it is scoped.
 */
private val Scope.intellijToolBuildQuery: IntellijToolBuildQuery
    get() = LocalIntellijToolBuildQuery(get<AvailableToolsFacade>(), get<ToolManager>())

// The recovery directory is resolved through the qualifier it was registered under.
private fun Scope.createRecoveryManagerImpl(recoveryPathQualifier: StringQualifier): RecoveryManagerImpl =
    RecoveryManagerImpl(
        get<Path>(recoveryPathQualifier),
        get<FileSystem>(),
        get<FileUtils>(),
        get<Clock>()
    )

/**
 * Takes the RecoveryManager binding rather than the impl type; passing the qualifier used for
 * createRecoveryManagerImpl keeps both on the same directory.
 */
private fun Scope.createInstallationProgressTrackerFactory(
    recoveryPathQualifier: StringQualifier
): InstallationProgressTracker.Factory =
    InstallationProgressTrackerFactory(
        get<Path>(recoveryPathQualifier),
        get<FileSystem>(),
        get<RecoveryManager>()
    )

private val Scope.launchingStateWorker: LaunchingStateWorker
    get() = LaunchingStateWorker(get<ToolManager>(), get<ProcessLauncher>())

private val Scope.discoveringStateWorker: DiscoveringStateWorker
    get() = DiscoveringStateWorker(get<ToolManager>(), get<ProcessLauncher>(), get<LocalToolProvider>())

private val Scope.discoveringViaStatusStateWorker: DiscoveringViaStatusStateWorker
    get() = DiscoveringViaStatusStateWorker(get<ProcessLauncher>())

private val Scope.exitingStateWorker: ExitingStateWorker
    get() = ExitingStateWorker(
        get<ToolManager>(),
        get<IntelliJDiscoveryStatusManager>(),
        get<IntelliJStatusManager>(),
        get<AirStatusManager>(),
        get<ProcessLauncher>()
    )

// Resolves the process manager lazily on every access.
private val Scope.toolProcessManagerProvider: ToolProcessManagerProvider
    get() = object : ToolProcessManagerProvider {
        // Inside the object, plain `this` is the provider itself, so the labelled receiver is
        // needed to reach the enclosing Scope.
        override val toolProcessManager: ToolProcessManager
            get() = this@toolProcessManagerProvider.get<ToolProcessManager>()
    }

/**
 * A getter with no backing field, so each read builds a new ToolProcessManagerImpl.
 */
private val Scope.toolProcessManager
    get() = createToolProcessManager()

private fun Scope.createToolProcessManager(): ToolProcessManager {
    // getAll collects every registered ToolProcessStateWorker, so a new worker takes part once it
    // is bound; with none bound the list is empty.
    return ToolProcessManagerImpl(
        get<ToolManager>(),
        get<DiscoveryService>(),
        get<IntelliJDiscoveryStatusManager>(),
        get<IntelliJStatusManager>(),
        get<AirStatusManager>(),
        get<IntelliJSplitModeHelper>(),
        ToolProcessStateWorkers(getAll<ToolProcessStateWorker>()),
        get<CoroutineScope>()
    )
}

/**
 * Needs nothing from the scope.
 */
private val Scope.launchRestrictionManager: LaunchRestrictionManager
    get() = LaunchRestrictionManagerImpl()

// Looked up from the channel state worker definition.
private val Scope.recoveryManager: RecoveryManagerImpl
    get() = get<RecoveryManagerImpl>()

/**
 * Evaluated on each read, for example yielding the cache location followed by a "recovery"
 * subdirectory.
 */
private val Scope.recoveryPath
    get() = get<WellKnownPaths>().toolboxCacheLocation.resolve("recovery")

/**
 * Both arguments are resolved by the constructor's parameter types, so reordering those parameters
 * changes what is looked up.
 */
private val Scope.toolLaunchManager
    get() = LocalToolLaunchManager(
        get(),
        get()
    )
