/*
 * Shows a tool's license agreement screen: the screen's agreement text and tool name go to
 * ToolViewManager, and ViewScope.LicenseAgreement draws the view model it returns.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.LicenseAgreement

class LicenseAgreementRenderer(
    private val toolViewManager: ToolViewManager,
) : UiRenderer<Screen.LicenseAgreement> {

    @Composable
    override fun render(data: Screen.LicenseAgreement) {
        // Not wrapped in remember, so licenseAgreement runs again on each recomposition.
        val viewModel = toolViewManager.licenseAgreement(data.licenseAgreement, data.toolName)
        ViewScope.LicenseAgreement(viewModel)
    }

}
