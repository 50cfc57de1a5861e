package com.jetbrains.toolbox.feed

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The feed's licensing facts of a tool version. */
@Serializable
data class RemoteFeedItemLicensing(
  @SerialName("license_is_required") val required: Boolean,
  @SerialName("sales_code") val salesCode: String = "",
  @SerialName("is_part_of") val isPartOf: String = "",
  @SerialName("sales_codes_editions") val editions: List<String> = emptyList(),
  @SerialName("buy_url") val buyUrl: String = "",
  @SerialName("major_release_date")
  @Serializable(LocalDateIso8601Serializer::class)
  val releaseDate: LocalDate? = null
)
