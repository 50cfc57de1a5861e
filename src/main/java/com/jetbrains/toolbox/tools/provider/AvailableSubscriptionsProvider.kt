package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.subscription.Subscription
import kotlinx.coroutines.flow.StateFlow

/**
 * The subscriptions (tool packs) the program offers.
 */
interface AvailableSubscriptionsProvider {
    val state: StateFlow<List<Subscription>>
}
