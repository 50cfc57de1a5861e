/*
 * Serializable progress state, hidden with an empty message by default, converted field for field
 * into the feed's Progress type.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class Progress(
    val visible: Boolean = false,
    val message: String = ""
) {
    object Factory

    fun toFeedType(): com.jetbrains.toolbox.feed.Progress {
        return com.jetbrains.toolbox.feed.Progress(
            visible = visible,
            message = message
        )
    }
}
