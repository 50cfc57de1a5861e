/*
 * Describes one serializable language entry, reading its GitHub name from the github_name key, and
 * copies all three fields into the feed's language type.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.SupportedLanguage as SupportedLanguageFeedType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class SupportedLanguage(
    val id: String,
    val name: String = "",
    @SerialName("github_name")
    val gitHubName: String = "",
) {
    /**
     * Falls back to id when name is empty, so id "kotlin" with no name displays "kotlin".
     */
    public val displayName: String = name.ifEmpty { id }

    public fun toFeedType(): SupportedLanguageFeedType = SupportedLanguageFeedType(
        id,
        name,
        gitHubName
    )

    public object Factory
}
