/*
 * Defines a course card's height and minimum width as a value type, and a composition local that
 * hands it to composables.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.jetbrains.app.desktop.compose.unit

class CourseCardStyle(
  val height: Dp,
  val minWidth: Dp,
) {
  override fun toString(): String = "CourseCardStyle(height=$height, minWidth=$minWidth)"

  /**
   * Mixes both fields with the usual 31 multiplier, so styles that are equal under equals also
   * hash alike.
   */
  override fun hashCode(): Int {
    var result = height.hashCode()
    result = result * 31 + minWidth.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is CourseCardStyle) return false
    if (height != other.height) return false
    if (minWidth != other.minWidth) return false
    return true
  }
}

/**
 * Readers get the lambda's default style when no provider sets one.
 */
internal val LocalCourseCardStyle: ProvidableCompositionLocal<CourseCardStyle> =
  compositionLocalOf { CourseCardStyle(20.unit, 35.25.unit) }
