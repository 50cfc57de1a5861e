/*
 * Declares static composition locals for the course opener and launch-method presenter. Reading
 * either one with no provider throws IllegalStateException.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.runtime.staticCompositionLocalOf

import com.jetbrains.toolbox.feature.academy.project.CourseLaunchMethodPresenter
import com.jetbrains.toolbox.feature.academy.project.CourseProjectOpener

/**
 * When the provided value changes, the whole provided subtree recomposes, not just the composables
 * that read it.
 */
val LocalCourseProjectOpener = staticCompositionLocalOf<CourseProjectOpener> {
    error("CourseProjectOpener is not provided.")
}

val LocalCourseLaunchMethodPresenter = staticCompositionLocalOf<CourseLaunchMethodPresenter> {
    error("CourseLaunchMethodPresenter is not provided.")
}
