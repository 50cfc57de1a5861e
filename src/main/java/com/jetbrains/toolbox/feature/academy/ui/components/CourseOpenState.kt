/*
 * Tracks whether a course project is being opened, as observable Compose state. openCourse sets
 * the flag, starts the opener in the given scope and clears the flag when that job ends.
 * rememberCourseOpenState keeps one instance per composition scope and opener.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.feature.academy.entity.CourseProjectData
import com.jetbrains.toolbox.feature.academy.project.CourseProjectOpener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.feature.academy.ui.LocalCourseProjectOpener

internal class CourseOpenState(private val scope: CoroutineScope,
    private val courseProjectOpener: CourseProjectOpener) {
  var isOpening by mutableStateOf(false)
    private set

  fun openCourse(courseProjectData: CourseProjectData) {
    // Ignores calls while an open is still running, so a double click starts only one job.
    if (isOpening) return
    isOpening = true
    scope.launch {
      courseProjectOpener.openCourseProject(courseProjectData)
    }.invokeOnCompletion {
      isOpening = false
    }
  }
}

@Composable
internal fun rememberCourseOpenState(opener: CourseProjectOpener = LocalCourseProjectOpener.current): CourseOpenState {
  val scope = rememberCoroutineScope()
  // Keyed on both values, so a new opener or scope gives a fresh state.
  return remember(scope, opener) {
    CourseOpenState(scope, opener)
  }
}
