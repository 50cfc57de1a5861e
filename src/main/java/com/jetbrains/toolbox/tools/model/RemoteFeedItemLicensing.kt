/*
 * Reads a feed item's licensing block from snake_case JSON keys, then copies every field, in
 * constructor order, into the feed module's RemoteFeedItemLicensing.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only license_is_required must be present. Missing strings default to empty, editions to an empty
 * list, and the ISO-8601 release date to null.
 */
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
) {
  fun toFeedType() =
    com.jetbrains.toolbox.feed.RemoteFeedItemLicensing(required, salesCode, isPartOf, editions, buyUrl, releaseDate)

  object Factory {

  }
}
