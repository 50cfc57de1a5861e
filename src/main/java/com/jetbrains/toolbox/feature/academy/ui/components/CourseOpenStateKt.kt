package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.feature.academy.project.CourseProjectOpener
import com.jetbrains.toolbox.feature.academy.ui.LocalCourseProjectOpener

@Composable
internal fun rememberCourseOpenState(opener: CourseProjectOpener = LocalCourseProjectOpener.current): CourseOpenState {
  // This scope is cancelled when the caller leaves composition, which also cancels a pending open.
  val scope = rememberCoroutineScope()
  // Keyed on scope and opener. A changed opener yields a fresh state whose isOpening starts false.
  return remember(scope, opener) {
    CourseOpenState(scope, opener)
  }
}
