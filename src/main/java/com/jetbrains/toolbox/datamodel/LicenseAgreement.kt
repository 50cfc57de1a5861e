/*
 * A license agreement's full HTML text and a flag saying whether it is required.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON keys are full_html and is_required, mapped through SerialName.
 */
@Serializable
data class LicenseAgreement(
  @SerialName("full_html") val fullHtml: String,
  @SerialName("is_required") val required: Boolean,
)
