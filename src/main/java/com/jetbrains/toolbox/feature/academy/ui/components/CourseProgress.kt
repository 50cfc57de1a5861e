/*
 * Shows a course's completion as a label above a horizontal bar. CourseProgress turns the solved
 * and total task counts into a percentage with calculatePercentage. It then chooses the "Not
 * started yet" label when that value is exactly zero and the rounded-percent label otherwise. Both
 * labels and ProgressBar read the same percentage, but the bar gets the unrounded value.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.feature.academy.ui.images.AcademyImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import kotlin.math.roundToInt
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.defaultIconSize
import org.jetbrains.crystal.islandShape
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun CourseProgress(
  tasksSolved: Int?,
  tasksTotal: Int?,
  height: Dp = 1.unit,
  modifier: Modifier = Modifier,
) {
  val percentage = calculatePercentage(tasksSolved, tasksTotal)

  SpacedColumn(spacing = 0.75.unit, modifier = modifier) {
    // An exact zero covers null counts, a non-positive total and zero solved tasks; 1 of 300 gives
    // 0.33, so it shows "0% completed" instead.
    if (percentage == 0f) {
      EmptyCourseProgressText()
    }
    else {
      // Rounds only the text, for example 2 of 3 gives 66.67, shown as 67.
      CourseProgressText(percentage.roundToInt())
    }
    ProgressBar(percentage, Modifier
      .fillMaxWidth()
      .height(height)
    )
  }
}

@Composable
private fun EmptyCourseProgressText() {
  val i18n = LocalI18n.current
  SpacedRow(spacing = 0.75.unit, verticalAlignment = Alignment.CenterVertically) {
    Icon(
      key = AcademyImageKeys.learn,
      contentDescription = null,
      tint = CrystalPalette.General.secondaryIcon.current,
      size = defaultIconSize,
    )

    Text(i18n.tr("Not started yet"), color = CrystalPalette.General.secondaryText.current)
  }
}

@Composable
private fun CourseProgressText(percentage: Int) {
  val i18n = LocalI18n.current
  SpacedRow(spacing = 0.75.unit, verticalAlignment = Alignment.CenterVertically) {
    Icon(
      key = AcademyImageKeys.learn,
      contentDescription = null,
      size = defaultIconSize
    )

    Text(i18n.tr("{{percentage}}% completed", "percentage" to percentage.toString()))
  }
}

private fun calculatePercentage(tasksSolved: Int?, tasksTotal: Int?): Float {
  // Returning early keeps the division below from ever dividing by zero.
  if (tasksSolved == null || tasksTotal == null || tasksTotal <= 0) return 0f

  // Float math keeps fractions, so 1 of 3 gives 33.33 instead of integer 0.
  return tasksSolved * 100f / tasksTotal
}

@Composable
private fun ProgressBar(percentage: Float, modifier: Modifier) {
  Box(
    contentAlignment = Alignment.TopStart,
    modifier = modifier
      .clip(islandShape)
      .background(CrystalPalette.General.primaryBackground.current)
  ) {
    // The fill width is a fraction of the track: 25f becomes 0.25. Clipping both boxes with
    // islandShape gives the fill the track's rounded ends.
    Box(modifier = Modifier
      .fillMaxWidth(percentage / 100)
      .fillMaxHeight()
      .clip(islandShape)
      .background(CrystalPalette.Statuses.green.current)
    )
  }
}
