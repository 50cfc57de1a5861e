/*
 * Renders the Screen.ThirdParty destination by giving the ThirdParty view the shared ViewScope and
 * a ThirdPartyLibrariesViewModel; the screen data passed in is not read.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.ThirdParty
import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesViewModel

class ThirdPartyRenderer : UiRenderer<Screen.ThirdParty> {
    @Composable
    override fun render(data: Screen.ThirdParty) {
        // The view model is built in the composable body without remember, so each recomposition
        // of render hands ThirdParty a new instance.
        ThirdParty(
            viewScope = ViewScope,
            viewModel = ThirdPartyLibrariesViewModel()
        )
    }
}
