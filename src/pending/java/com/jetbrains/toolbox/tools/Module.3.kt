package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.tools.additionalstep.PostInstallConfigurator
import com.jetbrains.toolbox.tools.additionalstep.PostUpdateConfigurator
import com.jetbrains.toolbox.tools.additionalstep.PreUninstallHandler
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.logs.ToolLogCollectorImpl
import com.jetbrains.toolbox.tools.logs.ToolLogsDirectoryProvider
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

private fun createToolIconRefresher(
    koinScope: Scope,
    it: ParametersHolder
): ToolIconRefresher {
    return ToolIconRefresher(
        imageManager = koinScope.get(),
        fileSystem = koinScope.get(),
        availableToolsFacade = koinScope.get()
    )
}

private fun createSymlinkInstallationPathHandler(
    koinScope: Scope,
    it: ParametersHolder
) = SymlinkInstallationPathHandler(
    fileSystem = koinScope.get()
)

private fun createToolLogCollector(
    koinScope: Scope,
    it: ParametersHolder
): ToolLogCollector {
    // Air collector first, then the IntelliJ one. The second lookup takes its type,
    // ToolSpecificLogCollector, from the first. An unregistered qualifier yields null and is
    // dropped, so the list can be empty.
    val logCollectors = listOfNotNull(
        koinScope.getOrNull<ToolSpecificLogCollector>(named("airLogCollector")),
        koinScope.getOrNull(named("intelliJLogCollector"))
    )
    return ToolLogCollectorImpl(logCollectors)
}

/**
 * Collects logs from the air and JetBrains Client log collectors, skipping those that are not registered.
 */
private fun createJbClientToolLogCollector(
    koinScope: Scope,
    it: ParametersHolder
): ToolLogCollector {
    // Air collector comes first. If neither is registered, the collector is built with an empty
    // list rather than failing.
    val logCollectors = listOfNotNull(
        koinScope.getOrNull<ToolSpecificLogCollector>(named("airLogCollector")),
        koinScope.getOrNull(named("jbclientLogCollector"))
    )
    return ToolLogCollectorImpl(logCollectors)
}

/**
 * Only the install configurator receives a ToolCleanupManager. The update and pre-uninstall
 * handlers are built from the same dependencies without it.
 */
private fun createPostInstallConfigurator(
    koinScope: Scope,
    it: ParametersHolder
): PostInstallConfigurator = PostInstallConfigurator(
    installStepAdjusters = koinScope.getAll<InstallStepAdjuster>(),
    processLauncher = koinScope.get<ProcessLauncher>(),
    toolCleanupManager = koinScope.get<ToolCleanupManager>(),
    fileSystem = koinScope.get(),
    fileUtils = koinScope.get<FileUtils>(),
    intellijDirectoriesPathResolver = koinScope.get<IntellijDirectoriesPathResolver>()
)

private fun createPostUpdateConfigurator(
    koinScope: Scope,
    it: ParametersHolder
): PostUpdateConfigurator = PostUpdateConfigurator(
    installStepAdjusters = koinScope.getAll<InstallStepAdjuster>(),
    processLauncher = koinScope.get<ProcessLauncher>(),
    fileSystem = koinScope.get(),
    fileUtils = koinScope.get<FileUtils>(),
    intellijDirectoriesPathResolver = koinScope.get<IntellijDirectoriesPathResolver>()
)

private fun createPreUninstallHandler(
    koinScope: Scope,
    it: ParametersHolder
): PreUninstallHandler = PreUninstallHandler(
    installStepAdjusters = koinScope.getAll<InstallStepAdjuster>(),
    processLauncher = koinScope.get<ProcessLauncher>(),
    fileSystem = koinScope.get(),
    fileUtils = koinScope.get<FileUtils>(),
    intellijDirectoriesPathResolver = koinScope.get<IntellijDirectoriesPathResolver>()
)

private fun createLocalToolStateManager(
    koinScope: Scope,
    it: ParametersHolder
): LocalToolStateManager {
    return LocalToolStateManager(
        toolManager = koinScope.get(),
        settingsManager = koinScope.get(),
        storageManager = koinScope.get(),
        downloadManager = koinScope.get(),
        licenseInfoProvider = koinScope.get(),
        environmentDescriptorProvider = koinScope.get(),
        storageUtils = koinScope.get(),
        clock = koinScope.get(),
        enterpriseChannelExtensionModifier = koinScope.get(named("general")),
        scope = koinScope.get(),
        availableToolsFacade = koinScope.get()
    )
}

private fun createLocalToolSettingsManager(
    koinScope: Scope,
    it: ParametersHolder
) = LocalToolSettingsManager(
    availableToolsFacade = koinScope.get(),
    toolManager = koinScope.get(),
    splitModeHelper = koinScope.get(),
    lockedSettingsProvider = koinScope.get(),
    osIntegrationManager = koinScope.get(),
    vmOptionsSynchronizer = koinScope.get(),
    intelliJSettingsUpdater = koinScope.get(),
    toolLogsDirectoryProviders = koinScope.getAll<ToolLogsDirectoryProvider>(),
    fileSystem = koinScope.get(),
    scope = koinScope.get()
)
