package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ex.serialization.InterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Data about a language supported by some of the tools reported by the feed.
 */
@Serializable
data class SupportedLanguage(
    /** A locale identifier. For example, "en" or "en-US". */
    @Serializable(with = InterningStringSerializer::class)
    val id: String,

    /**
     * A human-readable name of a language. For example, "English (US)". If [name] is empty, then [id]
     * should be used as [name].
     */
    @Serializable(with = InterningStringSerializer::class)
    val name: String = "",

    /**
     * The name of a language in GitHub. Note, the [id] scheme differs from GitHub's language code scheme,
     * so we need a way to map one to another.
     */
    @SerialName("github_name")
    @Serializable(with = InterningStringSerializer::class)
    val gitHubName: String = "",
) {
    /**
     * A human-readable name of a language. For example, "English (US)". If [name] is empty, then [id]
     * is used as [displayName].
     */
    @Serializable(with = InterningStringSerializer::class)
    private val displayName: String = name.ifEmpty { id }
}
