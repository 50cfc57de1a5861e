/*
 * Turns each non-null feed from the feed provider into a fixed pair of subscription descriptions
 * and publishes them as a state flow, which starts with placeholder entries built from an empty
 * feed. Each subscription is mostly fixed text and imagery plus a list of tool categories. The
 * categories come from top-level templates that are resolved against the current feed on every
 * emission. Resolution runs from category template to entry template to ToolEntry, filling in a
 * tool's name and icon from the feed where the template leaves them open. The image cache turns
 * feed icon references into loadable images.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.i18n.impl.LocalizableUrl
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.FeedV2WithSource
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.image.internal.getImage
import com.jetbrains.toolbox.tools.model.FeedSource
import com.jetbrains.toolbox.tools.model.subscription.CallToAction
import com.jetbrains.toolbox.tools.model.subscription.OverviewAccess
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItem
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemAnimation
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemBackground
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionOverview
import com.jetbrains.toolbox.tools.model.subscription.ToolCategory
import com.jetbrains.toolbox.tools.model.subscription.ToolEntry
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
     * Collection starts eagerly in the given scope, so the flow is live as soon as the object is
     * built. Null feeds are skipped rather than clearing the state, so readers keep the
     * placeholder list until the first real feed arrives. Each later feed fully replaces the list,
     * and categories and icons are resolved again from scratch. The initial value uses imageCache,
     * which is already assigned because constructor properties are set before this initializer
     * runs.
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
        // Readers of the state get the subscriptions in this order, createAppSubscription first
        // and createDulSubscription second. Both are always present, whatever the feed contains or
        // lacks.
        return listOf(
            createAppSubscription(feed),
            createDulSubscription(feed),
        )
    }

    /**
     * Creates initial subscriptions from an empty feed as a placeholder until real data arrives.
     */
    private fun createInitSubscriptions(): List<Subscription> {
        // With no tools in this feed, no template entry finds a feed tool. An entry without its
        // own name therefore resolves to "Unknown Tool", and every entry gets only its hardcoded
        // icon, if it has one.
        val emptyFeed = FeedV2WithSource(
            tools = emptyList(),
            services = emptyList(),
            source = FeedSource.Undefined,
            enterprisePluginHashes = emptyMap()
        )
        return parseFeedToSubscriptions(emptyFeed)
    }

    /**
     * The overview lists three categories: the AI template, the ten-IDE template and the
     * extensions template. Only the category contents depend on the feed; the text, icon,
     * background and call to action are fixed.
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
     * Same shape as createAppSubscription, but with four categories. It reuses the AiSolution and
     * ExtensionsAndProductivityTools templates, so any edit to those shared templates shows up in
     * both subscriptions.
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

/**
 * Top-level templates are built once, when first accessed. This entry supplies its own name, so
 * its name never comes from the feed. Its icon can still be replaced by a feed icon, and its
 * overview always links online.
 */
internal val AiSolution = ToolCategoryTemplate(
    name = trl("AI tools for JetBrains IDEs and VS Code"),
    tools = listOf(
        ToolEntryTemplate(
            toolId = ToolEntry.registry.aiAssistant,
            name = "AI Assistant",
            icon = ImageDataLoader.Tools.aiAssistant,
            overviewAccess = OverviewAccessTemplate.Online(
                toolId = ToolEntry.registry.aiAssistant,
                url = LocalizableUrl.of(url = "https://www.jetbrains.com/ai-assistant/"),
            ),
        ),
    )
)

internal val ExtensionsAndProductivityTools = ToolCategoryTemplate(
    name = trl("Extensions for Visual Studio & productivity tools"),
    tools = listOf(
        ToolEntryTemplate(
            toolId = ToolEntry.registry.reSharper,
            name = "ReSharper",
            icon = ImageDataLoader.Tools.reSharper,
            platform = Os.Windows,
            overviewAccess = if (Os.isWindows) OverviewAccessTemplate.InApp(ToolEntry.registry.reSharperUltimate) else {
                OverviewAccessTemplate.Online(
                    toolId = ToolEntry.registry.reSharper,
                    url = LocalizableUrl.of(url = "https://www.jetbrains.com/dotnet/")
                )
            }
        ),
        ToolEntryTemplate(
            toolId = ToolEntry.registry.reSharperCpp,
            name = "ReSharper C++",
            icon = ImageDataLoader.Tools.reSharperCpp,
            platform = Os.Windows,
            overviewAccess = if (Os.isWindows) OverviewAccessTemplate.InApp(ToolEntry.registry.reSharperUltimate) else {
                OverviewAccessTemplate.Online(
                    toolId = ToolEntry.registry.reSharperCpp,
                    url = LocalizableUrl.of(url = "https://www.jetbrains.com/dotnet/")
                )
            }
        ),
        ToolEntryTemplate(
            toolId = ToolEntry.registry.dotCover,
            name = "dotCover",
            icon = ImageDataLoader.Tools.dotCover,
            platform = Os.Windows,
            overviewAccess = if (Os.isWindows) OverviewAccessTemplate.InApp(ToolEntry.registry.reSharperUltimate) else {
                OverviewAccessTemplate.Online(
                    toolId = ToolEntry.registry.dotCover,
                    url = LocalizableUrl.of(url = "https://www.jetbrains.com/dotnet/")
                )
            }
        ),
        ToolEntryTemplate(
            toolId = ToolEntry.registry.dotPeek,
            name = "dotPeek",
            icon = ImageDataLoader.Tools.dotPeek,
            platform = Os.Windows,
            overviewAccess = if (Os.isWindows) OverviewAccessTemplate.InApp(ToolEntry.registry.reSharperUltimate) else {
                OverviewAccessTemplate.Online(
                    toolId = ToolEntry.registry.dotPeek,
                    url = LocalizableUrl.of(url = "https://www.jetbrains.com/dotnet/")
                )
            }
        ),
        ToolEntryTemplate(toolId = ToolEntry.registry.dotMemory),
        ToolEntryTemplate(toolId = ToolEntry.registry.dotTrace),
    )
)

/**
 * Entries give only an id, so the displayed name comes from the template default or from the
 * matching feed tool. If neither provides one, the name falls back to "Unknown Tool".
 */
internal val AppTenJetBrainsIdes = ToolCategoryTemplate(
    name = trl("10 JetBrains IDEs"),
    tools = listOf(
        ToolEntryTemplate(toolId = ToolEntry.registry.ideaUltimate),
        ToolEntryTemplate(toolId = ToolEntry.registry.phpStorm),
        ToolEntryTemplate(toolId = ToolEntry.registry.pyCharmProfessional),
        ToolEntryTemplate(toolId = ToolEntry.registry.rider),
        ToolEntryTemplate(toolId = ToolEntry.registry.goland),
        ToolEntryTemplate(toolId = ToolEntry.registry.rustRover),
        ToolEntryTemplate(toolId = ToolEntry.registry.cLion),
        ToolEntryTemplate(toolId = ToolEntry.registry.webStorm),
        ToolEntryTemplate(toolId = ToolEntry.registry.rubyMine),
        ToolEntryTemplate(toolId = ToolEntry.registry.dataGrip),
    )
)

/**
 * The rider id also appears in AppTenJetBrainsIdes; each occurrence is resolved separately against
 * the same feed.
 */
internal val DulJetBrainsIde = ToolCategoryTemplate(
    name = trl("JetBrains IDE"),
    tools = listOf(
        ToolEntryTemplate(toolId = ToolEntry.registry.rider),
    )
)

internal val DulVsCodeExtension = ToolCategoryTemplate(
    name = trl("Extension for VS Code"),
    tools = listOf(
        ToolEntryTemplate(
            toolId = ToolEntry.registry.reSharperVsCode,
            name = "ReSharper for VS Code",
            icon = ImageDataLoader.Tools.reSharper,
            overviewAccess = OverviewAccessTemplate.Online(
                toolId = ToolEntry.registry.reSharperVsCode,
                url = LocalizableUrl.of(url = "https://www.jetbrains.com/dotnet/")
            )
        ),
    )
)

/**
 * Keeps the category name and the template order, resolving every entry against the same feed and
 * cache. No entry is dropped, so a tool that the feed lacks still appears, just with fallback
 * data.
 */
internal fun ToolCategoryTemplate.resolve(
    feed: FeedV2WithSource,
    imageCache: ImageCache,
): ToolCategory = ToolCategory(
    name = name,
    tools = tools.map { it.resolve(feed, imageCache) }
)

/**
 * Resolves a [ToolEntryTemplate] against the given [feed] to produce a [ToolEntry].
 *
 * ## Name resolution
 * The name can come from two sources, in the following priority order:
 * 1. [ToolEntryTemplate.name], when explicitly provided — used as-is, e.g. "AI Assistant"
 * 1. [Tool.name][com.jetbrains.toolbox.feed.Tool.name] of the matching tool in the [feed] — used when [feed]
 *    has a corresponding entry and [ToolEntryTemplate.name] is null
 * 1. Fallback: "Unknown Tool" — used when neither source provides a name
 *
 * ToolEntryTemplate.name
 *    ?: feed.Tool.name
 *    ?: FALLBACK NAME
 *
 * ## Icon resolution
 *
 * Icons are resolved in the following priority order:
 *
 * 1. Feed-provided icon — used when the [feed] arrives with a tool entry that has a non-null `icon` field
 *    which can be cached and loaded.
 * 1. Hardcoded icon — used when the [feed] does not provide a tool entry for this tool, the
 *    feed entry has a null `icon` field, or the feed icon cannot be cached or loaded.
 *
 * ## Overview access resolution
 * [OverviewAccessTemplate.InApp] and [OverviewAccessTemplate.Online] are converted
 * directly to [OverviewAccess.InApp] and [OverviewAccess.Online] respectively.
 */
private fun ToolEntryTemplate.resolve(
    feed: FeedV2WithSource,
    imageCache: ImageCache,
) : ToolEntry {
    // Only the first feed tool with a matching id is used, and later duplicates are ignored. When
    // no tool matches, feedTool is null and the name and icon use their fallbacks.
    val feedTool = feed.tools.firstOrNull { it.toolId == toolId }
    val resolvedName = name ?: feedTool?.name ?: "Unknown Tool"
    // If a feed icon caches but fails to load, the inner let falls back to the hardcoded icon. If
    // it fails to cache, the inner let yields null and the elvis picks the hardcoded icon. The
    // result is null only when no image loads and the template has no icon of its own.
    val resolvedIcon = feedTool?.icon?.let {
        imageCache.cacheImage(it)?.let { imageId ->
            imageId.getImage() ?: icon?.getImage()
        }
    } ?: icon?.getImage()
    // The local val shadows the property so that its subtype can be smart-cast in the branches.
    // This when is an expression with no else branch, so it compiles only while these two cases
    // cover every kind of template; any new kind needs a branch here. InApp carries resolvedName,
    // so the name chosen above also labels the in-app overview.
    val overviewAccess = when (val overviewAccess = overviewAccess) {
        is OverviewAccessTemplate.InApp -> OverviewAccess.InApp(toolId = overviewAccess.toolId, toolName = resolvedName)
        is OverviewAccessTemplate.Online -> OverviewAccess.Online(toolId = overviewAccess.toolId, url = overviewAccess.url)
    }
    // platform passes through unchanged, so a template's Windows marking reaches the ToolEntry as
    // is.
    return ToolEntry(
        toolId = toolId,
        name = resolvedName,
        icon = resolvedIcon,
        platform = platform,
        overviewAccess = overviewAccess
    )
}
