package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The feed's release notes of a version: HTML and a link to the full page. */
@Serializable
data class WhatsNew(
  @SerialName("full_html")
  val fullHtml: String? = null,
  val link: WhatsNewLink? = null,
)

@Serializable
data class WhatsNewLink(
  val url: String,
  val text: String,
)
