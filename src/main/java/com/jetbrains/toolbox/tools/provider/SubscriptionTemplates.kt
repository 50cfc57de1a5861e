package com.jetbrains.toolbox.tools.provider

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.impl.LocalizableUrl
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.tools.ToolId

/** A subscription's tool category before it is filled in from the feed. */
internal class ToolCategoryTemplate(
    val name: LocalizableString,
    val tools: List<ToolEntryTemplate>,
)

/** A tool entry before the feed fills in what it leaves out: the name and icon fall back to the feed's. */
internal class ToolEntryTemplate(
    val toolId: ToolId,
    val name: String? = null,
    val icon: ImageResource? = null,
    val platform: Os? = null,
    val overviewAccess: OverviewAccessTemplate = OverviewAccessTemplate.InApp(toolId),
)

internal sealed interface OverviewAccessTemplate {
    class InApp(val toolId: ToolId) : OverviewAccessTemplate

    class Online(val toolId: ToolId, val url: LocalizableUrl) : OverviewAccessTemplate
}

/** The images of the subscription overviews, read from the program's resources. */
internal object ImageDataLoader {
    private val reader = jvmResourceReader()

    object Subscriptions {
        object Icons {
            val APP: ImageResource = reader.image("subscriptions/app/APP.svg", allowTint = false)
            val DUL: ImageResource = reader.image("subscriptions/dul/DUL.svg", allowTint = false)
        }

        object Backgrounds {
            val APP: ImageResource = reader.image("subscriptions/app/APP-bottom.svg", allowTint = false)
            val DUL: ImageResource = reader.image("subscriptions/dul/BottomLeftLarge.svg", allowTint = false)
        }
    }

    object Tools {
        val aiAssistant: ImageResource = reader.image("subscriptions/tools/ai-assistant.svg", allowTint = false)
        val reSharper: ImageResource = reader.image("subscriptions/tools/resharper.svg", allowTint = false)
        val reSharperCpp: ImageResource = reader.image("subscriptions/tools/resharper-cpp.svg", allowTint = false)
        val dotCover: ImageResource = reader.image("subscriptions/tools/dotcover.svg", allowTint = false)
        val dotPeek: ImageResource = reader.image("subscriptions/tools/dotpeek.svg", allowTint = false)
    }
}
