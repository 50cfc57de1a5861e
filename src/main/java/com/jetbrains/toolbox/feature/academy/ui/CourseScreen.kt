/*
 * Renders the detail page for one course. CourseScreen looks up the enrolment record for the
 * course's external id and passes the course data, plus that record or null, down to the header,
 * progress, description, content and footer composables. Whether a record exists decides most
 * branches. With none, the header shows an enroll button and the attribute line. With one, it
 * shows a status badge and an open/resume button whose clicks go through a shared course-open
 * state. The footer builds outbound links from course fields and the external id, and private
 * helpers and width constants at the end support the layout.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.feature.academy.countLessons
import com.jetbrains.toolbox.feature.academy.entity.CourseData
import com.jetbrains.toolbox.feature.academy.entity.CourseEntity
import com.jetbrains.toolbox.feature.academy.entity.CourseProjectData
import com.jetbrains.toolbox.feature.academy.entity.CourseProjectEntity
import com.jetbrains.toolbox.feature.academy.entity.isCompleted
import com.jetbrains.toolbox.feature.academy.ui.components.CourseProgress
import com.jetbrains.toolbox.feature.academy.ui.components.Syllabus
import com.jetbrains.toolbox.feature.academy.ui.components.rememberCourseOpenState
import com.jetbrains.toolbox.feature.academy.ui.images.AcademyImageKeys
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.components.iconButtonCornerRadius
import com.jetbrains.toolbox.ui.icons.LanguageIcon
import com.jetbrains.toolbox.ui.page.components.Page
import com.jetbrains.toolbox.ui.page.components.PageChrome
import com.jetbrains.toolbox.ui.page.components.PageHeader
import com.jetbrains.toolbox.ui.page.spec.PageIconSpec
import com.jetbrains.toolbox.ui.page.spec.PageTitleSpec

import java.net.URI
import java.net.URL
import java.net.URLEncoder

import kotlin.text.Charsets

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.SplitButton
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.defaultIconSize
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun CourseScreen(courseEntity: CourseEntity) {
    val courseData = courseEntity.courseData
    // The lookup yields null when no course project exists for this id, and every composable below
    // reads that null as "not enrolled".
    val courseProjectData = CourseProjectEntity.courseProject(courseEntity.externalId)?.courseProjectData

    Page {
        PageChrome.Scrollable(
            header = {
                CourseHeader(courseData, courseProjectData)
            },
        ) {
            // The progress area is skipped entirely when there is no project, and a completed
            // project shows CompletedCourseInfo in place of the bar.
            courseProjectData?.also { courseProgress ->
                if (courseProgress.isCompleted) {
                    CompletedCourseInfo(courseProgress)
                } else {
                    // The bar gets the solved and total task counts and is capped at
                    // CourseProgressMaxWidth, so it lines up with the section content below.
                    CourseProgress(
                        courseProgress.tasksSolved,
                        courseProgress.tasksTotal,
                        0.75.unit,
                        Modifier.widthIn(max = CourseProgressMaxWidth)
                    )
                }
            }
            CourseDescription(courseData)
            CourseContent(courseData)
            // The weighted spacer takes any leftover height in the column, so the footer ends up
            // below it at the bottom.
            Spacer(modifier = Modifier.weight(1f))
            CourseFooter(courseData, courseEntity.externalId)
        }
    }
}

@Composable
private fun CourseHeader(course: CourseData, courseProgress: CourseProjectData?) {
    // This state is shared by the button and the logo: while isOpening is true, the button is
    // disabled and the logo carries a progress badge.
    val courseOpenState = rememberCourseOpenState()

    // BoxWithConstraints exposes maxWidth so the logo can be dropped on narrow pages: below 73.5
    // units of width, the header has no icon.
    BoxWithConstraints {
        val programmingLanguage = course.programmingLanguageKey()
        // Both conditions are required, because a course without a programming language has no key
        // to draw an icon for.
        val showLanguageLogo = maxWidth >= MinWidthForLanguageIcon && programmingLanguage != null
        PageHeader(
            title = PageTitleSpec.Custom(
                content = {
                    CourseTitleInfo(
                        courseTitle = course.title,
                        badgeComposable = {
                            CourseBadge(courseProject = courseProgress)
                        },
                        buttonComposable = {
                            when (courseProgress) {
                                // An unenrolled course gets Enroll, and an enrolled one gets
                                // "Open" if completed or "Resume" otherwise. The click lambda is
                                // remembered, keyed on the open state and the project, so it is
                                // rebuilt only when either changes.
                                null -> EnrollButton()
                                else -> OpenExistingCourseButton(
                                    buttonText = LocalI18n.current.tr(if (courseProgress.isCompleted) "Open" else "Resume"),
                                    isEnabled = !courseOpenState.isOpening,
                                    courseProjectData = courseProgress,
                                    onOpening = remember(courseOpenState, courseProgress) { { courseOpenState.openCourse(courseProgress) } },
                                )
                            }
                        }
                    )
                }
            ),
            icon = when (showLanguageLogo) {
                true -> PageIconSpec.Custom(content = {
                    val logo = @Composable {
                        // This branch runs only when showLanguageLogo is true, which already
                        // implies a non-null key. The 4-unit icon sits in a 6-unit rounded, tinted
                        // container.
                        LanguageIcon(
                            key = programmingLanguage.orEmpty(),
                            iconSize = 4.unit,
                            containerSize = 6.unit,
                            containerModifier = Modifier.clip(RoundedCornerShape(0.5.unit)).background(CrystalPalette.General.secondaryBackground.current)
                        )
                    }
                    WithBadge(if (courseOpenState.isOpening) Badge.Progress else Badge.None) {
                        logo()
                    }
                })
                else -> null
            },
            description = when (courseProgress) {
                // The attribute line appears only before enrolment; enrolled courses show progress
                // in the body instead.
                null -> {
                    @Composable {
                        CourseAttributes(course)
                    }
                }
                else -> null
            }
        )
    }
}

@Composable
private fun CourseTitleInfo(
    courseTitle: String,
    badgeComposable: (@Composable () -> Unit)? = null,
    buttonComposable: (@Composable () -> Unit)? = null
) {
    // The weighted title column absorbs the remaining width and wraps, while the button and menu
    // row keep their natural size at the right.
    SpacedRow(1.unit) {
        SpacedColumn(0.75.unit, Modifier.weight(1f)) {
            badgeComposable?.invoke()
            CourseTitleLine(courseTitle = courseTitle)
        }
        SpacedRow(1.unit, verticalAlignment = Alignment.CenterVertically) {
            buttonComposable?.invoke()
            CourseMenu()
        }
    }
}

@Composable
private fun CourseBadge(courseProject: CourseProjectData?) {
    // No project means no badge at all, and a project shows either the completed or the
    // in-progress badge.
    when {
        courseProject == null -> {}
        courseProject.isCompleted -> CompletedBadge()
        else -> InProgressBadge()
    }
}

@Composable
private fun CourseTitleLine(courseTitle: String) {
    // Long titles wrap to at most three lines and then end in an ellipsis.
    TextWithOverflow(
        courseTitle,
        courseTitle,
        fontWeight = FontWeight.SemiBold,
        maxLines = 3,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.h2,
    )
}

@Composable
private fun CourseMenu() {
    val i18n = LocalI18n.current
    // The menu opens from the "more" icon, with separators between the three items; the last item
    // is flagged unsafe.
    Menu(
        items = listOf(
            MenuItem(
                text = i18n.tr("Copy Course Link"),
                onClick = remember { {} }
            ),
            MenuSeparator(),
            MenuItem(
                text = i18n.tr("Show in Finder"),
                onClick = remember { {} }
            ),
            MenuSeparator(),
            MenuItem(
                text = i18n.tr("Remove from My Courses"),
                onClick = remember { {} },
                unsafe = true
            )
        ),
        anchorIndication = rememberDefaultIndication(
            radius = iconButtonCornerRadius
        )
    ) {
        Icon(key = GenericImageKeys.more)
    }
}

@Composable
private fun EnrollButton() {
    SplitButton(
        onClick = remember { {} },
        content = {
            Text(text = "Enroll")
        }
    )
}

@Composable
private fun OpenExistingCourseButton(buttonText: String, isEnabled: Boolean, courseProjectData: CourseProjectData, onOpening: () -> Unit) {
    // The presentation can be null, in which case the button shows only its text, without the
    // launch-method icon or the spacer after it.
    val launchMethodPresentation = rememberCourseLaunchMethodPresentation(courseProjectData)
    Button(onOpening, enabled = isEnabled) {
        if (launchMethodPresentation != null) {
            Image(
                key = launchMethodPresentation.icon,
                modifier = Modifier.size(defaultIconSize)
            )
            HSpacer(0.75.unit)
        }
        Text(buttonText)
    }
}

@Composable
private fun CourseAttributes(course: CourseData) {
    val localI18n = LocalI18n.current
    // The beginner attribute appears only when the course is flagged beginner-friendly, while the
    // lesson count is always shown.
    SpacedRow(2.unit) {
        if (course.isBeginnerFriendly) {
            CourseAttribute(
                icon = AcademyImageKeys.stats,
                label = localI18n.tr("Beginner")
            )
        }
        val lessonNum = course.syllabus.countLessons()
        // trn picks the singular or plural template by lessonNum and substitutes {{count}}: 1
        // gives "1 lesson", 5 gives "5 lessons".
        CourseAttribute(
            icon = GenericImageKeys.copy,
            label = localI18n.trn(
                "{{count}} lesson",
                "{{count}} lessons",
                lessonNum,
                "count" to lessonNum.toString()
            )
        )
    }
}

@Composable
private fun CourseAttribute(icon: ImageKey, label: String) {
    SpacedRow(0.5.unit) {
        Icon(
            key = icon,
            tint = CrystalPalette.General.secondaryIcon.current
        )
        Text(
            text = label,
            color = CrystalPalette.General.secondaryText.current
        )
    }
}

@Composable
private fun CourseDescription(course: CourseData) {
    val localI18n = LocalI18n.current
    // The text applies the modifier handed in by CourseSection, so paragraphs never exceed the
    // section width cap.
    CourseSection(localI18n.tr("About")) { modifier ->
        Text(
            text = course.text,
            modifier = modifier
        )
    }
}

@Composable
private fun CourseContent(courseData: CourseData) {
    val localI18n = LocalI18n.current
    CourseSection(localI18n.tr("Content")) { modifier ->
        Syllabus(
            syllabus = courseData.syllabus,
            modifier = modifier
        )
    }
}

@Composable
private fun CourseSection(title: String, content: @Composable (Modifier) -> Unit) {
    // Each section stacks a bold title over its content, 1.5 units apart.
    SpacedColumn(spacing = 1.5.unit) {
        Text(
            text = title,
            style = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold),
        )
        // Content receives the width cap as a modifier rather than being wrapped, so each caller
        // must apply it to its own root for the cap to take effect.
        content(Modifier.widthIn(max = CourseSectionContentMaxWidth))
    }
}

@Composable
private fun CourseFooter(course: CourseData, externalId: String) {
    SpacedColumn(spacing = 2.unit) {
        Divider(color = CrystalPalette.General.secondaryBorder.current)
        FlowRow(
            verticalArrangement = Arrangement.spacedBy(1.unit),
            itemVerticalAlignment = Alignment.CenterVertically
        ) {
            SpacedRow(spacing = CourseFooterHorizontalGap) {
                ReportBugLink(course)
                LeaveFeedbackLink(course, externalId)
            }
            Spacer(modifier = Modifier.weight(1f).widthIn(min = CourseFooterHorizontalGap))
            SpacedRow(spacing = CourseFooterHorizontalGap) {
                LicenseLink(course)
                OpenCourseWebpageLink(externalId)
            }
        }
    }
}

@Composable
private fun ReportBugLink(course: CourseData) {
    val i18n = LocalI18n.current
    // No link is drawn when the course has no report address.
    if (course.reportLink == null) return
    // A report link that isn't a valid URL is treated as an e-mail address
    Link(
        text = i18n.tr("Report an issue"),
        url = if (course.reportLink?.toUrlOrNull() == null) {
            "mailto:${course.reportLink}"
        } else {
            course.reportLink
        },
        leadingIcon = GenericImageKeys.issueTracker,
        leadingIconSpacer = 0.5.unit,
        external = true,
    )
}

@Composable
private fun LeaveFeedbackLink(course: CourseData, externalId: String) {
    val i18n = LocalI18n.current
    // The title is form-encoded as UTF-8, so spaces become '+' and reserved characters are
    // percent-escaped: "C++ Basics" becomes "C%2B%2B+Basics".
    val encodedCourseName = URLEncoder.encode(course.title, Charsets.UTF_8)
    Link(
        text = i18n.tr("Leave feedback"),
        url = "https://www.vendor.example/feedback/academy/?course_id=${externalId}&course_name=${encodedCourseName}",
        leadingIcon = GenericImageKeys.feedback,
        leadingIconSpacer = 0.5.unit,
        external = true
    )
}

@Composable
private fun OpenCourseWebpageLink(externalId: String) {
    val i18n = LocalI18n.current
    // The course page address is built only from the external id.
    Link(
        text = i18n.tr("Open course webpage"),
        url = "https://academy.vendor.example/course/$externalId",
        external = true
    )
}

@Composable
private fun LicenseLink(course: CourseData) {
    val i18n = LocalI18n.current
    // The license URL from the course data is passed to the link unchanged.
    Link(
        text = i18n.tr("License"),
        url = course.licenseUrl,
        external = true
    )
}

/**
 * Any string that URI rejects, or whose URI is not absolute, yields null instead of throwing. A
 * plain mail address has no scheme, so toURL throws, and the caller then prefixes it with mailto.
 */
private fun String.toUrlOrNull(): URL? = runCatching { URI(this).toURL() }.getOrNull()

/**
 * Lowercases the course language to form an icon key, with "objectivec" and "c++" both mapping to
 * "cpp". For example, "Kotlin" gives "kotlin" and "C++" gives "cpp", while a missing language
 * stays null.
 */
private fun CourseData.programmingLanguageKey(): String? {
    return when (programmingLanguage?.lowercase()) {
        "objectivec", "c++" -> "cpp"
        else -> programmingLanguage?.lowercase()
    }
}

/**
 * The page width at or above which the header shows the language logo.
 */
private val MinWidthForLanguageIcon = 73.5.unit
/**
 * The progress bar and the section content share the same 62.5-unit cap, so their right edges
 * align.
 */
private val CourseSectionContentMaxWidth = 62.5.unit
/**
 * The gap between links inside a footer group, and also the minimum gap between the two groups.
 */
private val CourseFooterHorizontalGap = 1.5.unit
private val CourseProgressMaxWidth = 62.5.unit
