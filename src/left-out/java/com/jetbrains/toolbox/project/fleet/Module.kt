/*
 * Declares the Koin definitions that wire up project detection and launch-method updating.
 * FleetProjectScanner is built over the okio FileSystem taken from the graph. The detector is
 * built on that scanner, and the updater on the tool manager, available tools, settings and a
 * CoroutineScope. Each is a single, so Koin creates one instance lazily on first request and then
 * reuses it.
 */
package com.jetbrains.toolbox.project.fleet

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectModelUpdater
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val projectFleetModule = module {
    // Bound under its concrete type, which is the type the detector definition below asks for.
    single { FleetProjectScanner(get<FileSystem>()) }
    // Exposed as the ProjectDetector interface; the class-based qualifier gives this binding its
    // own key apart from other ProjectDetector definitions.
    single<ProjectDetector>(TypeQualifier(FleetProjectDetector::class)) {
        FleetProjectDetector(
            scanner = get<FleetProjectScanner>(),
            availableTools = get<AvailableToolsFacade>(),
            toolManager = get<ToolManager>(),
            fsWatcher = get<FileSystemWatcher>(),
            projectRefreshTrigger = get<ProjectRefreshTrigger>(),
            coroutineScope = get<CoroutineScope>()
        )
    }
    // The same qualifier scheme separates this updater from other ProjectModelUpdater bindings.
    single<ProjectModelUpdater>(TypeQualifier(FleetLaunchMethodUpdater::class)) {
        FleetLaunchMethodUpdater(
            toolManager = get<ToolManager>(),
            availableTools = get<AvailableToolsFacade>(),
            settings = get<SettingsManager>(),
            coroutineScope = get<CoroutineScope>()
        )
    }
}
