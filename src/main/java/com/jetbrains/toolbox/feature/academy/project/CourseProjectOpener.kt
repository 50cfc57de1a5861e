package com.jetbrains.toolbox.feature.academy.project

import com.jetbrains.toolbox.feature.academy.entity.CourseProjectData
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher

/** Opens a course's project the way the projects list opens a project: with its preferred launch method. */
class CourseProjectOpener(private val projectLauncher: SafeProjectLauncher) {
  suspend fun openCourseProject(courseProjectData: CourseProjectData) {
    projectLauncher.launchProjectWithDefaultMethod(courseProjectData.projectId)
  }
}
