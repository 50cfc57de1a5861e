/*
 * Exposes a factory that builds a project list view model from the managers, localization and
 * coroutine scope injected into this class.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import kotlinx.coroutines.CoroutineScope
import com.jetbrains.toolbox.i18n.gettext.I18n

class ProjectViewManagerImpl(
    private val projectManager: ProjectManager,
    private val toolManager: ToolManager,
    private val settingsManager: SettingsManager,
    private val themeManager: ThemeManager,
    private val serviceManager: ServiceManager,
    private val snackbarManager: SnackbarManager,
    private val i18n: I18n,
    private val coroutineScope: CoroutineScope,
) : ProjectViewManager {
    /**
     * Each call constructs a new ProjectListViewModel, so callers get separate instances that
     * share the same injected managers and coroutine scope.
     */
    override fun projectList() = ProjectListViewModel(
        projectManager = projectManager,
        toolManager = toolManager,
        settingsManager = settingsManager,
        snackbarManager = snackbarManager,
        i18n = i18n,
        coroutineScope = coroutineScope,
        themeManager = themeManager,
        serviceManager = serviceManager
    )
}
