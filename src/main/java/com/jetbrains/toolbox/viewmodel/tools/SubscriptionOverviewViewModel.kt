package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.tools.model.subscription.CallToAction
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import kotlinx.coroutines.flow.StateFlow

/**
 * The overview page of one subscription: what it holds, by category, and the link to get it.
 */
interface SubscriptionOverviewViewModel {
    val state: StateFlow<SubscriptionOverviewViewState>
}

data class SubscriptionOverviewViewState(
    val id: SubscriptionId,
    val name: String,
    val icon: ImageResource,
    val description: LocalizableString,
    val toolCategories: List<ToolCategoryViewState>,
    val callToAction: CallToAction,
)
