/*
 * Composable helpers for the academy course UI. One resolves a launch-method presentation through
 * a presenter taken from a composition local. Others render that presentation as an icon plus
 * translated text, or show gray or green status badges. The presentation arrives as a flow
 * collected into state that starts at null, so callers draw nothing for it until a value is
 * emitted.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.feature.academy.entity.CourseProjectData
import com.jetbrains.toolbox.feature.academy.project.CourseLaunchMethodPresentation
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Badge
import com.jetbrains.toolbox.ui.components.BadgeColors
import com.jetbrains.toolbox.ui.components.BadgeText
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.defaultIconSize
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.VSpacer

@Composable
internal fun rememberCourseLaunchMethodPresentation(
    courseProjectData: CourseProjectData
): CourseLaunchMethodPresentation? {
    val presenter = LocalCourseLaunchMethodPresenter.current
    // Keying on presenter and data keeps the same flow across recompositions; a new flow on every
    // recomposition would restart its collection each time.
    return remember(presenter, courseProjectData) {
        presenter.presentation(courseProjectData)
    }.collectAsState(null).value
}

@Composable
fun CompletedCourseInfo(courseProjectData: CourseProjectData) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val courseLaunchMethodPresentation = rememberCourseLaunchMethodPresentation(
            courseProjectData = courseProjectData,
        )

        // Null before the first emission or when the presenter yields null; then both the launch
        // row and its spacer are left out.
        if (courseLaunchMethodPresentation != null) {
            CourseLaunchInfo(courseLaunchMethodPresentation)
            VSpacer(0.75.unit)
        }

        SpacedRow(spacing = 0.75.unit, verticalAlignment = Alignment.CenterVertically) {
        }
    }
}

@Composable
fun CourseLaunchInfo(presentation: CourseLaunchMethodPresentation) {
    SpacedRow(spacing = 0.75.unit, verticalAlignment = Alignment.CenterVertically) {
        // The icon is optional, but the text below is shown in either case.
        presentation.icon?.let {
            Image(it, modifier = Modifier.size(defaultIconSize))
        }
        val i18n = LocalI18n.current
        // The presentation's name fills the productName placeholder of the translated string.
        SecondaryText(
            i18n.tr("Created in {{productName}}", "productName" to presentation.name),
            style = MaterialTheme.typography.body2
        )
    }
}

@Composable
fun InProgressBadge(modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    // Gray marks a course still in progress; CompletedBadge uses the same layout in green.
    Badge(
        contentColor = BadgeColors.Content.Gray.current,
        backgroundColor = BadgeColors.Background.Gray.current,
        modifier = modifier
    ) {
        BadgeText(i18n.tr("In progress"))
    }
}

@Composable
fun CompletedBadge(modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    Badge(
        contentColor = BadgeColors.Content.Green.current,
        backgroundColor = BadgeColors.Background.Green.current,
        modifier = modifier
    ) {
        BadgeText(i18n.tr("Completed"))
    }
}
