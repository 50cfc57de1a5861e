/*
 * Keeps a subscription's overview view state in step with the installed tools. The view model
 * starts with nothing installed. `create` then launches a collector that rebuilds the whole state
 * from the subscription and the latest tool set on each emission of the ordered tools.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewModel
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolCategoryViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The overview of [subscription]; its tool entries are marked installed as the installed tools change.
 */
class SubscriptionOverviewViewModelImpl private constructor(private val subscription: Subscription) : SubscriptionOverviewViewModel {
    /**
     * Starts from an empty set, so every entry shows as not installed until the first tool list
     * arrives.
     */
    private val mutableState = MutableStateFlow(stateOf(emptySet()))
    override val state: StateFlow<SubscriptionOverviewViewState> get() = mutableState

    private fun stateOf(installedTools: Set<ToolDescription>) = SubscriptionOverviewViewState(
        id = subscription.id,
        name = subscription.name,
        icon = subscription.icon,
        description = subscription.overview.textBefore,
        toolCategories = subscription.overview.toolCategories.map { ToolCategoryViewState.of(it, installedTools) },
        callToAction = subscription.overview.cta,
    )

    companion object {
        // This is the only way to build one, because the constructor is private. The collector
        // runs in coroutineScope and stops only when that scope is cancelled.
        fun create(subscription: Subscription, toolStateManager: ToolStateManager, coroutineScope: CoroutineScope): SubscriptionOverviewViewModel =
            SubscriptionOverviewViewModelImpl(subscription).also { viewModel ->
                coroutineScope.launch {
                    // Each emission holds pairs, and only the second element, the ToolDescription,
                    // is kept. toSet drops any duplicates.
                    toolStateManager.getOrderedTools().collect { tools ->
                        viewModel.mutableState.value = viewModel.stateOf(tools.map { it.second }.toSet())
                    }
                }
            }
    }
}
