package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.impl.LocalizableUrl
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.tools.ToolId

/** A subscription (a pack of tools sold together) as the tool list offers it. */
data class Subscription(
    val id: SubscriptionId,
    val name: String,
    val icon: ImageResource,
    val description: SubscriptionItem,
    val overview: SubscriptionOverview,
)

/** The short text of a subscription's card and the picture behind it. */
data class SubscriptionItem(
    val text: LocalizableString,
    val background: SubscriptionItemBackground,
)

data class SubscriptionItemBackground(
    val image: ImageResource,
    val maxScale: Float,
    val animation: SubscriptionItemAnimation,
)

/** How a card's background moves; the plain one does not. */
interface SubscriptionItemAnimation

/** The overview page of a subscription: an introduction, the tools by category and the button to get it. */
data class SubscriptionOverview(
    val textBefore: LocalizableString,
    val toolCategories: List<ToolCategory>,
    val cta: CallToAction,
)

data class CallToAction(
    val text: LocalizableString,
    val link: LocalizableUrl,
)

data class ToolCategory(
    val name: LocalizableString,
    val tools: List<ToolEntry>,
)

/** Where a tool entry leads: the tool's page in the program, or its web page. */
sealed interface OverviewAccess {
    val toolId: ToolId

    data class InApp(override val toolId: ToolId, val toolName: String) : OverviewAccess

    data class Online(override val toolId: ToolId, val url: LocalizableUrl) : OverviewAccess
}

/** The tools a subscription overview names, each registered once. */
interface ToolRegistry {
    val aiAssistant: ToolId
    val ideaUltimate: ToolId
    val phpStorm: ToolId
    val pyCharmProfessional: ToolId
    val rider: ToolId
    val goland: ToolId
    val rustRover: ToolId
    val cLion: ToolId
    val webStorm: ToolId
    val rubyMine: ToolId
    val dataGrip: ToolId
    val reSharperUltimate: ToolId
    val reSharper: ToolId
    val reSharperCpp: ToolId
    val dotCover: ToolId
    val dotPeek: ToolId
    val dotMemory: ToolId
    val dotTrace: ToolId
    val reSharperVsCode: ToolId
    val All: List<ToolId>
}

/** Keeps the registered values in registration order. */
class WritableRegistry<T> {
    private val entries = mutableListOf<T>()

    val All: List<T> get() = entries.toList()

    fun register(value: T): T {
        entries += value
        return value
    }
}
