package com.jetbrains.toolbox.tools.provider

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.i18n.impl.LocalizableUrl
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.FeedV2WithSource
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.image.internal.getImage
import com.jetbrains.toolbox.tools.model.subscription.OverviewAccess
import com.jetbrains.toolbox.tools.model.subscription.ToolCategory
import com.jetbrains.toolbox.tools.model.subscription.ToolEntry

/**
 * Name and icon are set here, so this entry does not need the feed for either.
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
 * The list order is the display order. The category name and the All Products Pack text both say
 * ten IDEs, so they must change together with this list.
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
 * Rider only.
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
 * Keeps the template order of tools.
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
    // Only the first feed tool with a matching toolId is used; later duplicates are ignored.
    val feedTool = feed.tools.firstOrNull { it.toolId == toolId }
    // For example, a template name "AI Assistant" wins over any feed name.
    val resolvedName = name ?: feedTool?.name ?: "Unknown Tool"
    // If cacheImage returns null, the outer fallback gives the template icon. If the cached image
    // fails to load, the inner fallback does the same. The result is null when the template has no
    // icon either.
    val resolvedIcon = feedTool?.icon?.let {
        imageCache.cacheImage(it)?.let { imageId ->
            imageId.getImage() ?: icon?.getImage()
        }
    } ?: icon?.getImage()
    // The when has no else branch, so a new OverviewAccessTemplate subtype will not compile until
    // a branch is added here. Only InApp carries the resolved name.
    val overviewAccess = when (val overviewAccess = overviewAccess) {
        is OverviewAccessTemplate.InApp -> OverviewAccess.InApp(toolId = overviewAccess.toolId, toolName = resolvedName)
        is OverviewAccessTemplate.Online -> OverviewAccess.Online(toolId = overviewAccess.toolId, url = overviewAccess.url)
    }
    return ToolEntry(
        toolId = toolId,
        name = resolvedName,
        icon = resolvedIcon,
        platform = platform,
        overviewAccess = overviewAccess
    )
}
