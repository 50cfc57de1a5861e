/*
 * Renders the Settings screen. Settings and self-update view models come from the app view manager
 * and are kept across recompositions. The settings state flow supplies the view title, and an
 * optional initial field goes to the highlight controller. The selected-tab observable and the
 * navigate-back-on-login flag go straight to the Settings view.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitleEffect
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.rememberComputationScope
import com.jetbrains.toolbox.ui.views.settings.Settings
import org.jetbrains.crystal.decorations.LocalHighlightController

class SettingsRenderer(
    private val toolboxAppViewManager: ToolboxAppViewManager
) : UiRenderer<Screen.Settings> {

    @Composable
    override fun render(data: Screen.Settings) {
        val computationScope = rememberComputationScope()
        // remember has no keys, so both view models are built once per entry into composition and
        // are not rebuilt if the screen data later changes.
        val settingsViewModel = remember { toolboxAppViewManager.settingsViewModel(computationScope) }
        val selfUpdateViewModel = remember { toolboxAppViewManager.selfUpdateViewModel() }

        val settingsState by settingsViewModel.state.collectAsState()
        ViewTitleEffect(ViewTitle(settingsState.title, subtitle = trl("Settings")))

        // A highlight request is made only when the screen carries a non-null initial highlighted
        // field.
        data.initialHighlightedField?.let {
            LocalHighlightController.current.request(it)
        }

        Settings(
            ViewScope,
            settingsViewModel,
            selfUpdateViewModel,
            data.observableSelectedTab,
            data.navigateBackOnLogin
        )
    }
}
