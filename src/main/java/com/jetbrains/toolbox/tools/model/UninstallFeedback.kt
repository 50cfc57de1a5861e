/*
 * Holds serializable uninstall feedback texts, mapping the two button texts to snake_case keys,
 * and converts them into the feed model.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UninstallFeedback(
    val url: String,
    val text: String,
    @SerialName("confirm_text")
    val confirmText: String,
    @SerialName("cancel_text")
    val cancelText: String,
) {

    object Factory

    /**
     * The arguments are positional, so their order must match the feed constructor's parameter
     * order.
     */
    fun toFeedType() = com.jetbrains.toolbox.feed.UninstallFeedback(url, text, confirmText, cancelText)
}
