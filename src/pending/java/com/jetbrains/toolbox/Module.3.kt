package com.jetbrains.toolbox

import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.filesystem.WorkingCopyManager
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.managers.ApplyingConfiguratorStateWorker
import com.jetbrains.toolbox.managers.CancelingInstantUpdateStateWorker
import com.jetbrains.toolbox.managers.CheckingInstantUpdateEligibilityStateWorker
import com.jetbrains.toolbox.managers.ConfigurationPendingStateWorker
import com.jetbrains.toolbox.managers.ConfiguringForInstantUpdateStateWorker
import com.jetbrains.toolbox.managers.PendingInstantUpdateStateWorker
import com.jetbrains.toolbox.managers.PerformingInstantUpdateStateWorker
import com.jetbrains.toolbox.managers.PreparingForInstantUpdateStateWorker
import com.jetbrains.toolbox.managers.ResettingSettingsStateWorker
import com.jetbrains.toolbox.managers.ToolStopHelper
import com.jetbrains.toolbox.managers.UninstallStateWorker
import com.jetbrains.toolbox.managers.UpdateFailedStateWorker
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.ToolProcessManagerProvider
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.model.ExternalUninstaller
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolPostInstaller
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// This excerpt holds the Koin definitions of the core module that build the
// channel state workers, the stop helper, the system info provider and
// the change options calculator. Each function resolves its dependencies from
// the given scope and returns the constructed object.

private fun Scope.applyingConfiguratorStateWorker(params: ParametersHolder): ApplyingConfiguratorStateWorker =
    ApplyingConfiguratorStateWorker()

/**
 * Every registered reset handler is passed; with none registered the list is empty.
 */
private fun Scope.resettingSettingsStateWorker(params: ParametersHolder): ResettingSettingsStateWorker =
    ResettingSettingsStateWorker(getAll<ResetToolSettingsHandler>())

/**
 * The settings holder is passed, not its current value, so the worker can read settings as they
 * change.
 */
private fun Scope.updateFailedStateWorker(params: ParametersHolder): UpdateFailedStateWorker =
    UpdateFailedStateWorker(get<SettingsManager>().settings, get<Clock>())

/**
 * Both handler lists may be empty, while get<ToolUninstaller>() throws if no definition exists.
 */
private fun Scope.uninstallStateWorker(params: ParametersHolder): UninstallStateWorker =
    UninstallStateWorker(
        getAll<ToolUninstallHandler>(),
        getAll<ExternalUninstaller>(),
        get<ToolUninstaller>()
    )

/**
 * This resolves the helper built by toolStopHelper below, so it shares that definition's
 * uninstaller and process manager provider.
 */
private fun Scope.configurationPendingStateWorker(params: ParametersHolder): ConfigurationPendingStateWorker =
    ConfigurationPendingStateWorker(get<ToolStopHelper>())

/**
 * The settings holder is passed, not a snapshot of its value.
 */
private fun Scope.checkingInstantUpdateEligibilityStateWorker(params: ParametersHolder): CheckingInstantUpdateEligibilityStateWorker =
    CheckingInstantUpdateEligibilityStateWorker(
        get<SettingsManager>().settings,
        get<ToolManagerProvider>(),
        get<IntellijDirectoriesPathResolver>(),
        get<LocalToolScanner>(),
        get<ToolInstanceHelper>()
    )

private fun Scope.preparingForInstantUpdateStateWorker(params: ParametersHolder): PreparingForInstantUpdateStateWorker =
    PreparingForInstantUpdateStateWorker(
        get<VmOptionsManager>(),
        get<IntellijDirectoriesPathResolver>(),
        get<WorkingCopyManager>(),
        get<FileSystem>(),
        getAll<ToolPostInstaller>()
    )

// Only the configurators that also support instant updates are passed on.
private fun Scope.configuringForInstantUpdateStateWorker(params: ParametersHolder): ConfiguringForInstantUpdateStateWorker =
    ConfiguringForInstantUpdateStateWorker(getAll<ToolConfigurator>().filterIsInstance<ToolUpdateConfigurator>())

/**
 * The uninstaller and process manager provider are passed both directly and inside the resolved
 * ToolStopHelper, which is built from the same two types.
 */
private fun Scope.pendingInstantUpdateStateWorker(params: ParametersHolder): PendingInstantUpdateStateWorker =
    PendingInstantUpdateStateWorker(
        get<ToolUninstaller>(),
        get<ToolProcessManagerProvider>(),
        get<ToolStopHelper>()
    )

/**
 * The injected CoroutineScope lets the worker launch work that outlives this call; settings are
 * passed as the holder, not a snapshot.
 */
private fun Scope.performingInstantUpdateStateWorker(params: ParametersHolder): PerformingInstantUpdateStateWorker =
    PerformingInstantUpdateStateWorker(
        get<WorkingCopyManager>(),
        get<SettingsManager>().settings,
        get<Clock>(),
        get<CoroutineScope>()
    )

/**
 * Needs only the working copy manager, unlike the other instant update workers.
 */
private fun Scope.cancelingInstantUpdateStateWorker(params: ParametersHolder): CancelingInstantUpdateStateWorker =
    CancelingInstantUpdateStateWorker(get<WorkingCopyManager>())

/**
 * Every definition bound to ChannelStateWorker in the scope is collected here; getAll yields an
 * empty list rather than failing when none is registered.
 */
private fun Scope.channelStateWorkers(params: ParametersHolder): ChannelStateWorkers =
    ChannelStateWorkers(getAll<ChannelStateWorker>())

private fun Scope.toolStopHelper(params: ParametersHolder): ToolStopHelper =
    ToolStopHelper(get<ToolUninstaller>(), get<ToolProcessManagerProvider>())

/**
 * Takes nothing from the scope.
 */
private fun Scope.systemInfoProvider(params: ParametersHolder): SystemInfoProvider =
    SystemInfoProviderImpl()

// The patch setting is read lazily so that later settings changes are seen.
private fun Scope.changeOptionsCalculator(params: ParametersHolder): ChangeOptionsCalculator =
    ChangeOptionsCalculator(
        get<AvailableToolsFacade>(),
        get<EnvironmentDescriptorProvider>(),
        { get<SettingsManager>().settings.value.advanced.allowPatches },
        get<Clock>(),
        get<FileSystem>()
    )
