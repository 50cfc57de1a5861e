/*
 * Wraps a product code string in a serializable inline value class.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Product code of an IntelliJ-based IDE.
 */
@JvmInline
@Serializable
value class IntelliJProductCode(
    val code: String,
) {
    /**
     * Builds the feed package's product code type from the same string.
     */
    @Deprecated("Temporary bridge. Do not use in new code.")
    fun toFeedType(): com.jetbrains.toolbox.feed.IntelliJProductCode = com.jetbrains.toolbox.feed.IntelliJProductCode(code)
}
