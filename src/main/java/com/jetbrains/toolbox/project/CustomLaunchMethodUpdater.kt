/*
 * Raises the priority of the launch method chosen for each project in settings to the top PROMOTED
 * one. It recombines whenever either the model or the settings change.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** Puts the launch method the user chose for a project (settings, per project) first; it runs last. */
class CustomLaunchMethodUpdater(private val settingsManager: SettingsManager) : ProjectModelUpdater {
    /**
     * Lower priorities run first, so Int.MAX_VALUE puts this after every other updater, and
     * methods they add can still be promoted.
     */
    override val priority: Int = Int.MAX_VALUE

    override fun updateProjectModel(model: Flow<ProjectManager.Model>): Flow<ProjectManager.Model> =
        combine(model, settingsManager.settings) { current, settings ->
            current.copy(toolActionsPerProject = current.toolActionsPerProject.mapValues { (projectId, methods) ->
                val chosen = settings.projects[projectId.value]?.launchMethodId ?: return@mapValues methods
                // Projects without a setting keep their list as is. A chosen id that matches no
                // method leaves every method unchanged.
                methods.map {
                    // A higher order sorts first within a type, so PROMOTED with Long.MAX_VALUE
                    // beats every other priority. For example, another PROMOTED method at order 5
                    // sorts after it.
                    if (it.launchMethod.id.value == chosen) it.copy(priority = LaunchMethodPriority(LaunchMethodPriority.Type.PROMOTED, Long.MAX_VALUE)) else it
                }
            })
        }
}
