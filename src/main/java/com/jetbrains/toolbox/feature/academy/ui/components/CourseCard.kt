/*
 * Renders a catalog course card whose layout depends on whether a local course project exists for
 * the course. CatalogCourseCard looks the project up by the course's external id. Without a
 * project it shows a plain clickable Card that navigates to the course's entity screen. With one
 * it shows a SplitCard: the main area opens the project and the action area navigates to the same
 * details screen. The split card's content depends on the project's completion flag, and while the
 * open state reports opening, both project variants replace their bottom info with an "Opening..."
 * label.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.feature.academy.entity.CourseData
import com.jetbrains.toolbox.feature.academy.entity.CourseEntity
import com.jetbrains.toolbox.feature.academy.entity.CourseProjectData
import com.jetbrains.toolbox.feature.academy.entity.CourseProjectEntity
import com.jetbrains.toolbox.feature.academy.entity.isCompleted
import com.jetbrains.toolbox.feature.academy.ui.CompletedBadge
import com.jetbrains.toolbox.feature.academy.ui.CompletedCourseInfo
import com.jetbrains.toolbox.feature.academy.ui.InProgressBadge
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Badge
import com.jetbrains.toolbox.ui.components.BadgeColors
import com.jetbrains.toolbox.ui.components.Card
import com.jetbrains.toolbox.ui.components.CardContentLayoutDefaults
import com.jetbrains.toolbox.ui.components.LocalCardState
import com.jetbrains.toolbox.ui.components.SplitCard
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.RichTooltip
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.defaultIconContainerSize
import org.jetbrains.crystal.defaultIconSize
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalTooltipStyle

/**
 * Card size comes from LocalCourseCardStyle and navigation from LocalNavigator, so an enclosing
 * composition must provide both.
 */
@Composable
internal fun CatalogCourseCard(course: CourseEntity) {
  val cardStyle = LocalCourseCardStyle.current
  val navigator = LocalNavigator.current
  // The same entityScreen is the target of the plain card's click and the split card's details
  // action, and it is a remember key for both lambdas.
  val entityScreen = Screen.EntityScreen.create(course)

  val cardModifier = Modifier
    .height(cardStyle.height)
    .widthIn(min = cardStyle.minWidth)

  // A null result, either no project or a project without data, selects the plain card branch
  // below.
  val courseProject = CourseProjectEntity.courseProject(course.externalId)?.courseProjectData
  // Created unconditionally, though only the split-card branch reads it.
  val courseOpenState = rememberCourseOpenState()

  // Only delayMillis of the inherited tooltip style is overridden, to 800, for every tooltip
  // inside this card.
  CompositionLocalProvider(
    LocalTooltipStyle provides LocalTooltipStyle.current.copy(
      delayMillis = 800,
    )
  ) {
    if (courseProject == null) {
      // The keyed remember keeps the same click lambda across recompositions until the navigator
      // or the screen changes.
      Card(
        modifier = cardModifier,
        tooltip = trl("Show details"),
        onClick = remember(navigator, entityScreen) { { navigator.navigate(entityScreen) } },
      ) {
        // Read inside Card's content, where the card's state is available; its active flag drives
        // the arrow tint below.
        val localCardState = LocalCardState.current
        CourseCardOpenContent(course.courseData, localCardState.active)
      }
    } else {
      // The lambda is rebuilt when the open state or the project changes, so a click always opens
      // the current project.
      val onOpen = remember(courseOpenState, courseProject) {
        {
          courseOpenState.openCourse(courseProject)
        }
      }
      val onDetailsClick = remember(navigator, entityScreen) { { navigator.navigate(entityScreen) } }
      SplitCard(
        modifier = cardModifier,
        onContentClick = onOpen,
        onActionClick = onDetailsClick,
        contentTooltip = if (courseProject.isCompleted) {
          trl("Open course")
        } else {
          trl("Resume course")
        },
        actionTooltip = trl("Show details"),
      ) {
        // Both variants receive isOpening, so while the course is opening they show the loading
        // label instead of progress or completion info.
        if (courseProject.isCompleted) {
          CourseCardCompletedContent(course.courseData, courseProject, isOpening = courseOpenState.isOpening)
        } else {
          CourseCardInProgressContent(course.courseData, courseProject, isOpening = courseOpenState.isOpening)
        }
      }
    }
  }
}

/**
 * Content for a course with no local project: a title row with an arrow, a description of up to
 * four lines, and an optional beginner badge at the bottom.
 */
@Composable
private fun CourseCardOpenContent(
  course: CourseData,
  isHovered: Boolean,
) {
  Column(
    Modifier
      .padding(CardContentLayoutDefaults.Padding)
      .fillMaxSize(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    SpacedRow(spacing = getUnit(1)) {
      // weight(1f) gives the title the remaining row width, so the arrow stays at the row's end
      // even when the title wraps.
      CourseTitle(course.title, Modifier.weight(1f))

      // The arrow uses the primary tint while the card is active and the tertiary tint otherwise.
      Icon(
        key = GenericImageKeys.arrowRight,
        tint = if (isHovered) CrystalPalette.General.primaryIcon.current else CrystalPalette.General.tertiaryIcon.current,
        size = defaultIconSize,
        containerSize = defaultIconContainerSize,
      )
    }

    VSpacer(getUnit(0.5))

    SecondaryText(
      modifier = Modifier.padding(end = getUnit(1)),
      text = course.text,
      style = MaterialTheme.typography.body2,
      overflow = TextOverflow.Ellipsis,
      maxLines = 4
    )
    // This weighted spacer absorbs leftover height and pushes the badge to the bottom edge;
    // without a badge it only fills space.
    Spacer(Modifier.weight(1f))
    if (course.isBeginnerFriendly) {
      VSpacer(getUnit(2))
      SpacedRow(spacing = getUnit(0.75)) {
        Badge(BadgeColors.Content.Gray.current, BadgeColors.Background.Gray.current) {
          Text(LocalI18n.current.tr("Beginner friendly"))
        }
      }
    }
  }
}

/**
 * Content for an unfinished project: a badge and title at the top, with either loading text or
 * solved/total progress at the bottom.
 */
@Composable
private fun CourseCardInProgressContent(
  course: CourseData,
  courseProjectData: CourseProjectData,
  isOpening: Boolean,
) {
  Column(
    Modifier
      .padding(
        PaddingValues(
          start = getUnit(2),
          top = getUnit(2),
          end = getUnit(1.25),
          bottom = getUnit(2)
        )
      )
      .fillMaxSize(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    InProgressBadge()
    VSpacer(getUnit(0.5))
    CourseTitle(course.title)
    Spacer(Modifier.weight(1f))
    if (isOpening) {
      LoadingPanel()
    } else {
      val tasksSolved = courseProjectData.tasksSolved
      val tasksTotal = courseProjectData.tasksTotal

      // Providing body2 as LocalTextStyle makes text inside CourseProgress that uses the default
      // style render as body2.
      CompositionLocalProvider(
        LocalTextStyle provides MaterialTheme.typography.body2,
      ) {
        // The counts are passed unchanged, for example 3 of 10 tasks as tasksSolved=3 and
        // tasksTotal=10. The width is capped at 62.5 units.
        CourseProgress(
          tasksSolved = tasksSolved,
          tasksTotal = tasksTotal,
          modifier = Modifier.widthIn(max = getUnit(62.5)),
        )
      }
    }
  }
}

/**
 * Shared by the in-progress and completed variants while the course is opening.
 */
@Composable
private fun LoadingPanel() {
  val i18n = LocalI18n.current
  SecondaryText(text = i18n.tr("Opening..."), style = MaterialTheme.typography.body2)
}

/**
 * Same layout and padding as the in-progress variant, but the bottom shows the project's
 * completion info instead of progress.
 */
@Composable
private fun CourseCardCompletedContent(
  course: CourseData,
  courseProjectData: CourseProjectData,
  isOpening: Boolean,
) {
  Column(
    Modifier
      .padding(
        PaddingValues(
          start = getUnit(2),
          top = getUnit(2),
          end = getUnit(1.25),
          bottom = getUnit(2)
        )
      )
      .fillMaxSize(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    CompletedBadge()
    VSpacer(getUnit(0.5))
    CourseTitle(course.title)
    Spacer(Modifier.weight(1f))
    if (isOpening) {
      LoadingPanel()
    } else {
      CompletedCourseInfo(courseProjectData)
    }
  }
}

/**
 * The title is clipped at two lines, and the full title is passed as tooltip text so a truncated
 * title can still be read.
 */
@Composable
private fun CourseTitle(title: String, modifier: Modifier = Modifier) {
  TextWithOverflow(
    text = title,
    tooltipText = title,
    modifier = modifier.padding(vertical = getUnit(0.5)),
    style = MaterialTheme.typography.h3,
    maxLines = 2,
  )
}
