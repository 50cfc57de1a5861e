/*
 * Draws the build screen: it checks that the first argument is a Screen.PatronusBuild, provides
 * the shared service through LocalPatronusUiService, and shows PatronusRobotScreen for that
 * screen's buildId.
 */
package com.jetbrains.toolbox.patronus.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.jetbrains.toolbox.patronus.ui.screens.PatronusRobotScreen
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.frontend.UiRenderModule

public class PatronusBuildScreenRenderer(private val uiService: PatronusUiService) : UiRenderModule {
    @Composable
    override fun render(vararg data: Any) {
        // Empty data or a first argument of another type throws IllegalStateException naming the
        // arguments; any extra arguments are ignored.
        val buildScreen = data.firstOrNull() as? Screen.PatronusBuild
            ?: error("${this::class.simpleName} expected argument of type ${Screen.PatronusBuild::class}, but got: ${data.toList()}")
        CompositionLocalProvider(LocalPatronusUiService provides uiService) {
            PatronusRobotScreen(robotId = buildScreen.buildId)
        }
    }
}
