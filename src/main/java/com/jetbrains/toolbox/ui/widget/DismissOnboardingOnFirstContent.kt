/*
 * Launches a coroutine that dismisses widget onboarding once any widget section first has content,
 * unless the stored state already shows it dismissed.
 */
package com.jetbrains.toolbox.ui.widget

import com.jetbrains.toolbox.ui.widget.registry.WidgetSectionEntity
import com.jetbrains.toolbox.ui.widget.state.WidgetStateEntity
import fleet.kernel.change
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal fun CoroutineScope.dismissOnboardingOnFirstContent() {
    launch(CoroutineName("widget-onboarding-dismiss-on-first-content")) {
        // A missing state entity counts as not dismissed, and only the first emitted value is
        // read.
        val alreadyDismissed = query { WidgetStateEntity.find()?.onboardingDismissed ?: false }
            .asValuesFlow()
            .first()
        if (alreadyDismissed) return@launch
        // Suspends until any section has content; first() stops collecting after that match.
        query {
            WidgetSectionEntity.all().any { it.hasContent }
        }.asValuesFlow()
            .filter { it == true }
            .first()
        change {
            WidgetStateEntity.ensure(this).dismissOnboarding(this)
        }
    }
}
