/*
 * Draws the Learn screen. It paints the gradient from LearnPalette, then composes LearnScreen with
 * the injected course opener and launch-method presenter exposed as composition locals.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

import com.jetbrains.toolbox.feature.academy.project.CourseLaunchMethodPresenter
import com.jetbrains.toolbox.feature.academy.project.CourseProjectOpener
import com.jetbrains.toolbox.ui.components.DefaultGradientBackgroundEffect
import com.jetbrains.toolbox.ui.frontend.UiRenderModule

/**
 * Main render module for the Learn screen.
 */
class LearnScreenRenderer(
    private val courseOpener: CourseProjectOpener,
    private val launchMethodPresenter: CourseLaunchMethodPresenter
) : UiRenderModule {

    /**
     * The vararg data argument is not used.
     */
    @Composable
    override fun render(vararg data: Any) {
        DefaultGradientBackgroundEffect(LearnPalette.LearnBackgroundColors)
        // A composable that reads either local outside this provider fails with the error default
        // declared in Locals.
        CompositionLocalProvider(
            LocalCourseProjectOpener provides courseOpener,
            LocalCourseLaunchMethodPresenter provides launchMethodPresenter
        ) {
            LearnScreen()
        }
    }
}
