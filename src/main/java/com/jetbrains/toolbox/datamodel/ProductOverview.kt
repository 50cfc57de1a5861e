/*
 * Holds a product's HTML description, its translated variants keyed by string, and extra links,
 * decoded with kotlinx.serialization from snake_case keys.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any of these keys still decodes, yielding empty
 * values.
 */
@Serializable
data class ProductOverview(
    @SerialName("html_description") val htmlDescription: String = "",
    @SerialName("html_description_i18n") val htmlDescriptionTranslated: Map<String, String> = emptyMap(),
    @SerialName("additional_links") val additionalLinks: List<ProductOverviewAdditionalLink> = emptyList(),
)
