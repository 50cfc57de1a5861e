/*
 * Serializable pair of an optional HTML string, read from key full_html, and an optional
 * WhatsNewLink.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.tools.model.WhatsNewLink
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Null defaults let either key be absent from input without a decoding error.
 */
@Serializable
data class WhatsNew(
    @SerialName("full_html")
    val fullHtml: String? = null,
    val link: WhatsNewLink? = null
)
