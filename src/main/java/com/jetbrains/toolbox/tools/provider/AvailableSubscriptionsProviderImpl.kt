package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.i18n.impl.LocalizableUrl
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.FeedV2WithSource
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.tools.model.FeedSource
import com.jetbrains.toolbox.tools.model.subscription.CallToAction
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItem
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemAnimation
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemBackground
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionOverview
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Implementation of [AvailableSubscriptionsProvider]
 *
 * Subscribes to the [FeedProvider.feed] Flow and converts the feed into [Subscription]s
 */
class AvailableSubscriptionsProviderImpl(
    feedProvider: FeedProvider,
    private val imageCache: ImageCache,
    coroutineScope: CoroutineScope,
) : AvailableSubscriptionsProvider {
    /**
     * The null feed is dropped, so the state stays at the placeholder until a real feed arrives.
     * Eagerly starts collecting in coroutineScope as soon as this object is built. The initial
     * value is computed right here; imageCache is a constructor property, so it is already set
     * when this runs.
     */
    override val state: StateFlow<List<Subscription>> = feedProvider.feed
        .filterNotNull()
        .map { parseFeedToSubscriptions(it) }
        .stateIn(
            scope = coroutineScope,
            started = SharingStarted.Eagerly,
            initialValue = createInitSubscriptions()
        )

    /**
     * Converts a feed into [Subscription]s.
     */
    private fun parseFeedToSubscriptions(feed: FeedV2WithSource): List<Subscription> {
        // Always exactly two entries, All Products Pack first and dotUltimate Pack second,
        // whatever the feed holds.
        return listOf(
            createAppSubscription(feed),
            createDulSubscription(feed),
        )
    }

    /**
     * Creates initial subscriptions from an empty feed as a placeholder until real data arrives.
     */
    private fun createInitSubscriptions(): List<Subscription> {
        // With no tools in the feed, every entry takes the template name (or "Unknown Tool") and
        // the template icon.
        val emptyFeed = FeedV2WithSource(
            tools = emptyList(),
            services = emptyList(),
            source = FeedSource.Undefined,
            enterprisePluginHashes = emptyMap()
        )
        // Uses the same path as real feeds, so the placeholder has the same shape as later values.
        return parseFeedToSubscriptions(emptyFeed)
    }

    /**
     * Categories are shown in list order: AI, then the ten IDEs, then the Visual Studio extensions
     * and tools.
     */
    private fun createAppSubscription(feed: FeedV2WithSource): Subscription {
        return Subscription(
            id = SubscriptionId.registry.APP,
            name = "All Products Pack",
            icon = ImageDataLoader.Subscriptions.Icons.APP,
            description = SubscriptionItem(
                text = trl("10 JetBrains IDEs, 6 .NET tools, AI Assistant, and more — all-in-one subscription"),
                background = SubscriptionItemBackground(
                    image = ImageDataLoader.Subscriptions.Backgrounds.APP,
                    maxScale = 1.5f,
                    animation = object : SubscriptionItemAnimation {}
                ),
            ),
            overview = SubscriptionOverview(
                textBefore = trl("The complete JetBrains development suite — an all-in-one subscription, for the price of two tools."),
                toolCategories = listOf(
                    AiSolution.resolve(feed, imageCache),
                    AppTenJetBrainsIdes.resolve(feed, imageCache),
                    ExtensionsAndProductivityTools.resolve(feed, imageCache)
                ),
                cta = CallToAction(
                    text = trl("Get All Products Pack"),
                    link = LocalizableUrl.of(url = "https://www.jetbrains.com/all/")
                )
            )
        )
    }

    /**
     * The AI and extension categories are the same templates as in the All Products Pack; Rider is
     * the only IDE here, and the VS Code extension comes last.
     */
    private fun createDulSubscription(feed: FeedV2WithSource): Subscription {
        return Subscription(
            id = SubscriptionId.registry.DUL,
            name = "dotUltimate Pack",
            icon = ImageDataLoader.Subscriptions.Icons.DUL,
            description = SubscriptionItem(
                text = trl("Complete toolkit for .NET and game development, plus AI Assistant — all-in-one subscription"),
                background = SubscriptionItemBackground(
                    image = ImageDataLoader.Subscriptions.Backgrounds.DUL,
                    maxScale = 1.5f,
                    animation = object : SubscriptionItemAnimation {},
                )
            ),
            overview = SubscriptionOverview(
                textBefore = trl("The complete developer toolkit to cover all your needs for .NET and game development, supercharged with JetBrains AI Assistant."),
                toolCategories = listOf(
                    AiSolution.resolve(feed, imageCache),
                    DulJetBrainsIde.resolve(feed, imageCache),
                    ExtensionsAndProductivityTools.resolve(feed, imageCache),
                    DulVsCodeExtension.resolve(feed, imageCache)
                ),
                cta = CallToAction(
                    text = trl("Get dotUltimate Pack"),
                    link = LocalizableUrl.of(url = "https://www.jetbrains.com/dotnet/")
                )
            )
        )
    }


}
