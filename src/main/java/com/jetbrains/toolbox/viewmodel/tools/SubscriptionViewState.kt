package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId

/**
 * A subscription as a row of the tools list; [toolNamesLookup] holds the names of its tools, so a search for a tool
 * also finds the subscriptions that hold it.
 */
data class SubscriptionViewState(
    val id: SubscriptionId,
    val name: String,
    val icon: ImageResource,
    val description: LocalizableString,
    val toolNamesLookup: List<String>,
) {
    companion object {
        fun of(subscription: Subscription) = SubscriptionViewState(
            id = subscription.id,
            name = subscription.name,
            icon = subscription.icon,
            description = subscription.description.text,
            toolNamesLookup = subscription.overview.toolCategories.flatMap { category -> category.tools.map { it.name } },
        )
    }
}
