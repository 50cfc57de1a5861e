package com.jetbrains.toolbox.feature.academy.project

import com.jetbrains.toolbox.feature.academy.entity.CourseProjectData
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.preferredLaunchMethod
import com.jetbrains.toolbox.viewmodel.projects.toViewState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** The tool a course's project opens in: its name and icon. */
data class CourseLaunchMethodPresentation(val name: String, val icon: ImageKey)

/** Tells which tool a course's project opens in, following the project's preferred launch method. */
class CourseLaunchMethodPresenter(private val projectManager: ProjectManager, private val toolManager: ToolManager) {
  /** Null while the project has no launch method. */
  fun presentation(courseProjectData: CourseProjectData): Flow<CourseLaunchMethodPresentation?> =
    projectManager.state.map { model ->
      model.preferredLaunchMethod(courseProjectData.projectId)
        ?.let { toViewState(it, toolManager) }
        ?.let { CourseLaunchMethodPresentation(it.name, it.icon) }
    }.distinctUntilChanged()
}
