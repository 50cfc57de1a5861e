/*
 * Pairs a step's composable content, which runs on a WizardScope, with its back, skip and continue
 * actions; only continue cannot be null.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable

data class WizardStepItem(
    val backButton: WizardAction? = WizardAction.default,
    val skipButton: WizardAction? = WizardAction.default,
    val continueButton: WizardAction = WizardAction.default,
    val content: @Composable WizardScope.() -> Unit
)
