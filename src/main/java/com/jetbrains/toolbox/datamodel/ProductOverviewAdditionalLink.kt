/*
 * Holds one extra link for a product overview as a serializable record, with optional translated
 * copies of its name and link.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing "name_i18n" or "link_i18n" fields decode to empty maps, but type, name and link have no
 * default and are required.
 */
@Serializable
data class ProductOverviewAdditionalLink(
  val type: String,
  val name: String,
  @SerialName("name_i18n")
  val nameTranslated: Map<String, String> = emptyMap(),
  val link: String,
  @SerialName("link_i18n")
  val linkTranslated: Map<String, String> = emptyMap()
)
