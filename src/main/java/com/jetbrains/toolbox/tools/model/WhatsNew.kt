/*
 * Serializable release notes whose full_html JSON key maps to fullHtml, convertible to the feed
 * package's WhatsNew.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WhatsNew(
    @SerialName("full_html")
    val fullHtml: String? = null,
    val link: WhatsNewLink? = null,
) {
    /**
     * A null link passes through as null instead of being converted.
     */
    fun toFeedType(): com.jetbrains.toolbox.feed.WhatsNew =
        com.jetbrains.toolbox.feed.WhatsNew(fullHtml, link?.toFeedType())

    object Factory
}
