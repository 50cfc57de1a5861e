package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.SimpleHtmlView

class LicenseAgreementView(private val toolViewManager: ToolViewManager) : UiRenderer<Screen.LicenseAgreement> {

    @Composable
    override fun render(data: Screen.LicenseAgreement) {
        // licenseAgreement() is called on every recomposition, since the result is not remembered.
        val vm = toolViewManager.licenseAgreement(data.licenseAgreement, data.toolName)
        View(data) {
            // Accept and decline are references bound to this vm, so the footer acts on it.
            section.fill(
                footer = {
                    LicenseAgreementFooter(vm.toolName, vm::accept, vm::decline)
                },
                contents = {
                    SimpleHtmlView(vm.htmlText)
                }
            )
        }
    }

}
