/*
 * Holds one wizard step's composable content, drawn within a WizardScope receiver.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.WizardScope

data class MigrationWizardStepItem(
    val content: @Composable WizardScope.() -> Unit
)
