/*
 * Draws the Patronus home screen from the stored Patronus state and ignores its arguments. The
 * auth state picks the robot list, the no-auth screen or a loading screen, and each runs with the
 * service provided through LocalPatronusUiService.
 */
package com.jetbrains.toolbox.patronus.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.jetbrains.toolbox.patronus.PatronusAuthState
import com.jetbrains.toolbox.patronus.entity.PatronusStateEntity
import com.jetbrains.toolbox.patronus.ui.screens.PatronusLoadingFullScreen
import com.jetbrains.toolbox.patronus.ui.screens.PatronusNoAuthScreen
import com.jetbrains.toolbox.patronus.ui.screens.PatronusRobotListScreen
import com.jetbrains.toolbox.ui.frontend.UiRenderModule

public class PatronusScreenRenderer(private val uiService: PatronusUiService) : UiRenderModule {
    @Composable
    override fun render(vararg data: Any) {
        val state = PatronusStateEntity.singleOrNull()
        CompositionLocalProvider(LocalPatronusUiService provides uiService) {
            // A missing state entity gives a null authState, which shows loading; AuthExpired and
            // NoAuth share one screen.
            when (state?.authState) {
                is PatronusAuthState.Authorized -> PatronusRobotListScreen()
                PatronusAuthState.AuthExpired, PatronusAuthState.NoAuth -> PatronusNoAuthScreen()
                null -> PatronusLoadingFullScreen()
            }
        }
    }

}
