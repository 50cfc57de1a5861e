/*
 * Renders the Screen.UnhandledError destination, showing the full stack trace of the carried error
 * and offering a restart action. The restart callback launches a coroutine in the composition's
 * scope and passes appRestartInhibitor a block. That block resets the stored main page tab to
 * DEFAULT_MAIN_PAGE_TAB, starts the Toolbox app through osIntegrationManager, and then calls
 * exitTrigger.exit, in that order.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.settings.DEFAULT_MAIN_PAGE_TAB
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.UnhandledError
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class UnhandledErrorRenderer(
    private val appRestartInhibitor: AppRestartInhibitor,
    private val storageManager: StorageManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val exitTrigger: ExitTrigger,
) : UiRenderer<Screen.UnhandledError> {
    @Composable
    override fun render(data: Screen.UnhandledError) {
        val scope = rememberCoroutineScope()

        // Keyed on scope and this, so the lambda is rebuilt only when one of them changes, and
        // recompositions otherwise keep passing the same onRestart instance.
        val onRestart = remember<() -> Unit>(scope, this) {
            {
                // The job is tied to this composition's lifetime and is cancelled once the
                // composition leaves.
                scope.launch {
                    appRestartInhibitor.requestRestart {
                        storageManager.storage.update {
                            it.copy(mainPageTab = DEFAULT_MAIN_PAGE_TAB)
                        }
                        osIntegrationManager.runToolboxApp()
                        exitTrigger.exit("Restart from error screen")
                    }
                }

            }
        }

        UnhandledError(
            viewScope = ViewScope,
            message = data.error.stackTraceToString(),
            onRestart = onRestart,
        )
    }
}
