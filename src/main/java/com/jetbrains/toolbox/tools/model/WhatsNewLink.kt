/*
 * Serializable link with a required url and text, copied unchanged into the feed package's
 * WhatsNewLink.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class WhatsNewLink(
    val url: String,
    val text: String,
) {
    fun toFeedType(): com.jetbrains.toolbox.feed.WhatsNewLink =
        com.jetbrains.toolbox.feed.WhatsNewLink(url, text)

    object Factory

}
