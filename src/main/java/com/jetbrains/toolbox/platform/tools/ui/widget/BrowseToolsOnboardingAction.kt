package com.jetbrains.toolbox.platform.tools.ui.widget

import com.jetbrains.toolbox.ui.widget.registry.WellKnownOnboardingActionIds
import com.jetbrains.toolbox.ui.widget.registry.WidgetOnboardingActionEntity

import fleet.kernel.change
import fleet.kernel.useEntity

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

/**
 * Registers the "Browse tools" onboarding action.
 *
 * This action runs the existing platform navigation action
 * [UIActions.navigateToTools].
 */
fun CoroutineScope.registerBrowseToolsOnboardingAction() {
  // Registration runs in a child coroutine, so this function returns at once. The registration
  // lasts only as long as this scope.
  launch(CoroutineName("browse-tools-onboarding-registration")) {
    // change returns the registered entity so that useEntity below can hold it.
    val rhizomeEntity = change {
      WidgetOnboardingActionEntity.register(
        scope = this,
        id = WellKnownOnboardingActionIds.browseTools,
        sortOrder = 0,
        renderer = BrowseToolsOnboardingRenderer,
      )
    }

    // Keep the registered entity alive until this scope is cancelled
    useEntity(rhizomeEntity) {
      // This suspends until cancelled. Leaving the block releases the entity.
      awaitCancellation()
    }
  }
}
