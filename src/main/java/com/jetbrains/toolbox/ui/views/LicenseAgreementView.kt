/*
 * Renders the license agreement screen. The object returned by toolViewManager for the screen's
 * agreement and tool name provides the HTML shown as the body, plus the accept and decline
 * handlers passed to the footer. The footer blocks installing until a checkbox is ticked, and that
 * checkbox state lives only in composition.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.SimpleHtmlView
import androidx.compose.material.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow

class LicenseAgreementView(private val toolViewManager: ToolViewManager) : UiRenderer<Screen.LicenseAgreement> {

    @Composable
    override fun render(data: Screen.LicenseAgreement) {
        // This runs on every call of render, so each recomposition asks toolViewManager again for
        // the data and handlers of this agreement.
        val vm = toolViewManager.licenseAgreement(data.licenseAgreement, data.toolName)
        View(data) {
            // The footer and the HTML body go into the same section fill, which keeps the buttons
            // separate from the agreement text.
            section.fill(
                footer = {
                    LicenseAgreementFooter(vm.toolName, vm::accept, vm::decline)
                },
                content = {
                    SimpleHtmlView(vm.htmlText)
                }
            )
        }
    }

}

@Composable
private fun LicenseAgreementFooter(toolName: String, onAcceptClick: () -> Unit, onCancelClick: () -> Unit) {
    SpacedColumn(getUnit(2)) {
        val i18n = LocalI18n.current

        // Install stays disabled until the terms are accepted
        var agree by remember { mutableStateOf(false) }
        Checkbox(label = i18n.tr("I have read and agree with these terms and conditions"), checked = agree, onCheckedChange = { agree = it })
        SpacedRow(getUnit(1)) {
            // Only this button reads agree, so Cancel can be clicked at any time.
            Button(onClick = onAcceptClick, enabled = agree, primary = true) {
                // The {{toolName}} placeholder is filled from the pair passed to tr, for example
                // "Install X" for a tool named X.
                Text(i18n.tr("Install {{toolName}}", "toolName" to toolName))
            }
            Button(onClick = onCancelClick) {
                Text(i18n.tr("Cancel"))
            }
        }
    }
}
