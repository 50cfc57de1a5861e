/*
 * Keeps the Learn onboarding action registered only while the internal academyTab setting is true.
 * A coroutine in the receiver scope maps settings to that flag, and collectLatest cancels the
 * previous block whenever the flag changes, ending its useEntity hold.
 */
package com.jetbrains.toolbox.feature.academy.ui

import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.widget.registry.WellKnownOnboardingActionIds
import com.jetbrains.toolbox.ui.widget.registry.WidgetOnboardingActionEntity
import fleet.kernel.change
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

fun CoroutineScope.registerLearnOnboardingAction(settingsManager: SettingsManager) {
    launch {
        // distinctUntilChanged stops unrelated settings updates from restarting collectLatest,
        // which would otherwise register the entity again.
        settingsManager.settings
            .map { it.internal.academyTab }
            .distinctUntilChanged()
            .collectLatest { enabled ->
                if (enabled) {
                    val entity = change { WidgetOnboardingActionEntity.Companion.register(this, WellKnownOnboardingActionIds.Learn, 10, LearnOnboardingRenderer) }
                    // Keep the action registered until the academy tab is switched off again
                    useEntity(entity) { awaitCancellation() }
                }
            }
    }
}
