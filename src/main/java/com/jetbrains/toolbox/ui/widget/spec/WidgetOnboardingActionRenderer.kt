/*
 * Renders onboarding actions as a composable extension on the onboarding action scope.
 */
package com.jetbrains.toolbox.ui.widget.spec

import androidx.compose.runtime.Composable

interface WidgetOnboardingActionRenderer {
    @Composable
    fun WidgetOnboardingActionScope.render()
}
