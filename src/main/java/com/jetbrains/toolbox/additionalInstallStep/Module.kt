/*
 * Registers the three additional-install-step handlers as Koin singletons, each built from all
 * registered InstallStepAdjusters plus a process launcher, file system and file utilities. The
 * bind clauses also expose the first two as ToolConfigurator and the last as ToolUninstallHandler.
 */
package com.jetbrains.toolbox.additionalInstallStep

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import okio.FileSystem
import org.koin.dsl.bind
import org.koin.dsl.module

val additionalInstallStepModule = module {

    single {
        // getAll resolves every InstallStepAdjuster in the container, so a new adjuster definition
        // reaches all three handlers without editing this module.
        PostInstallConfigurator(
            adjusters = getAll<InstallStepAdjuster>(),
            processLauncher = get<ProcessLauncher>(),
            fileSystem = get<FileSystem>(),
            fileUtils = get<FileUtils>()
        )
    } bind ToolConfigurator::class

    single {
        PostUpdateConfigurator(
            adjusters = getAll<InstallStepAdjuster>(),
            processLauncher = get<ProcessLauncher>(),
            fileSystem = get<FileSystem>(),
            fileUtils = get<FileUtils>()
        )
    } bind ToolConfigurator::class

    single {
        PreUninstallHandler(
            adjusters = getAll<InstallStepAdjuster>(),
            processLauncher = get<ProcessLauncher>(),
            fileSystem = get<FileSystem>(),
            fileUtils = get<FileUtils>()
        )
    } bind ToolUninstallHandler::class

}
