package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.jetbrains.app.desktop.compose.unit

/**
 * This default applies when no provider is above. compositionLocalOf compares provided values with
 * equals, so providing an equal style does not recompose readers.
 */
internal val LocalCourseCardStyle: ProvidableCompositionLocal<CourseCardStyle> =
  compositionLocalOf { CourseCardStyle(20.unit, 35.25.unit) }
