/*
 * Shows the "what's new" notes for a tool by handing renderRemoteEnvironmentModel two ways to get
 * a WhatsNewInAvailableToolViewModel: directly from toolViewManager, or from an
 * EnvironmentViewManager with a coroutine scope. The content lambda then reads the view model's
 * state and decides whether to show the notes or leave the screen.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.CompositionLocalProvider
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.navigation.NavigateBackEffect
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.tools.available.WhatsNew
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolUiState
import kotlinx.coroutines.CoroutineScope

class WhatsNewInAvailableToolRenderer(
    private val toolViewManager: ToolViewManager,
    private val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    private val snackbarManager: SnackbarManager
) : UiRenderer<Screen.WhatsNewInAvailableTool> {
    @Composable
    override fun render(data: Screen.WhatsNewInAvailableTool) {
        // Keyed on this renderer and the screen data, so the same lambda is kept across
        // recompositions until either changes; it casts whatever toolViewManager returns for
        // data.distributionId.
        val getViewModel = remember(this, data) {
            {
                toolViewManager.getWhatsNewInAvailableToolViewModel(data.distributionId) as WhatsNewInAvailableToolViewModel
            }
        }
        // This provider also passes data.toolName and the caller's scope, which the direct lookup
        // above does not use.
        val provideViewModel = remember(data) {
            { environmentViewManager: EnvironmentViewManager, scope: CoroutineScope ->
                environmentViewManager.getWhatsNewInAvailableToolViewModel(data.distributionId, data.toolName, scope)
            }
        }
        renderRemoteEnvironmentModel(
            data,
            environmentViewManagerFactory,
            snackbarManager,
            getViewModel,
            provideViewModel,
            data.title
        ) { viewModel: WhatsNewInAvailableToolViewModel ->
            val state by viewModel.state.collectAsState()
            // A null state yields a null whatsNew, so it is handled the same as state with no
            // notes.
            val whatsNew = when (val snapshot = state) {
                is WhatsNewInAvailableToolUiState -> snapshot.whatsNew
                null -> null
            }

            // With no notes to show, NavigateBackEffect leaves this screen instead of rendering it
            // empty.
            if (whatsNew != null)
            {
                // Makes data.devEnvironmentId the LocalRemoteEnvironmentId for WhatsNew and
                // everything composed inside it.
                CompositionLocalProvider(
                    LocalRemoteEnvironmentId provides data.devEnvironmentId
                ) {
                    WhatsNew(ViewScope, viewModel)
                }
            }
            else
                NavigateBackEffect()
        }
    }
}
