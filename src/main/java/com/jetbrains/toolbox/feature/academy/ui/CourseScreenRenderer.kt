/*
 * Draws a course entity as a full screen. It sets the view title from the course title and applies
 * the learn gradient background. It then passes the injected project opener and launch-method
 * presenter to CourseScreen through composition locals.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.jetbrains.toolbox.feature.academy.entity.CourseEntity
import com.jetbrains.toolbox.feature.academy.project.CourseLaunchMethodPresenter
import com.jetbrains.toolbox.feature.academy.project.CourseProjectOpener
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.DefaultGradientBackgroundEffect
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitleEffect

class CourseScreenRenderer(
    private val courseOpener: CourseProjectOpener,
    private val launchMethodPresenter: CourseLaunchMethodPresenter,
) : UiRenderer<CourseEntity> {

    @Composable
    override fun render(data: CourseEntity) {
        ViewTitleEffect(ViewTitle(data.courseData.title.notr()))
        DefaultGradientBackgroundEffect(LearnPalette.LearnBackgroundColors)
        // CourseScreen and its children read the opener and presenter from these locals rather
        // than from parameters; only composables inside this block get these values from here.
        CompositionLocalProvider(
            LocalCourseProjectOpener provides courseOpener,
        LocalCourseLaunchMethodPresenter provides launchMethodPresenter,
        ) {
            CourseScreen(data)
        }
    }
}
