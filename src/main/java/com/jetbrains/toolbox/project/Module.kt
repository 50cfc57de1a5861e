/*
 * Builds the Koin dependency graph for projects: model updaters, a local launcher, a refresh
 * trigger and one shared project manager fed every registered detector, updater and launcher. The
 * "local" qualifier re-exposes that manager through a filter.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.asVersionValues
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import org.koin.core.qualifier.named
import org.koin.dsl.module

val projectModule = module {
	projectModelUpdater { ProjectExistenceCheckUpdater(get<FileSystem>(), get<CoroutineScope>()) }
	projectModelUpdater { VcsRootModelUpdater(get<FileSystem>()) }
	projectModelUpdater {
		InstalledToolLaunchMethodUpdater(get<ToolManager>(), get<AvailableToolsFacade>(), get<SettingsManager>(), get<CoroutineScope>())
	}
	projectModelUpdater {
		// Takes the available-tools version stream, already mapped by asVersionValues, alongside
		// the facade itself.
		AvailableToolLaunchMethodUpdater(get<AvailableToolsFacade>().observeAvailableToolsVersion().asVersionValues(), get<CoroutineScope>(), get<AvailableToolsFacade>())
	}
	projectModelUpdater { CustomLaunchMethodUpdater(get<SettingsManager>()) }
	single<ProjectRefreshTrigger> { ProjectRefreshTriggerImpl() }
	single<ProjectManager> {
		// getAll resolves every definition bound to each type in the loaded modules, so detectors,
		// updaters and launchers declared elsewhere reach the manager as well.
		ProjectManagerImpl(getAll<ProjectDetector>(), getAll<ProjectModelUpdater>(), getAll<ProjectLauncher>(), get<ProjectRefreshTrigger>(), get<CoroutineScope>())
	}
	projectLauncher { LocalProjectLauncher(get<ToolLaunchManager>(), get<ToolManager>(), get<AvailableToolsFacade>(), get<FileSystem>()) }

	// The "local" project manager hides remote projects
	single<ProjectManager>(named("local")) { get<ProjectManager>().filteredBy { it !is RemoteProject } }
	// Binds the object DummyProjectLogCollector itself, so every lookup returns that same
	// instance.
	single<ProjectLogCollector>(named("local")) { DummyProjectLogCollector }
}
