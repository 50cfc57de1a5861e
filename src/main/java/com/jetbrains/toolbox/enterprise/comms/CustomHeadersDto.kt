package com.jetbrains.toolbox.enterprise.comms

import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Only exp is encoded as epoch seconds; issuedAt uses the default Instant serializer.
 */
@Serializable
data class CustomHeadersDto(
  val headers: List<CustomHeaderDto>,
  @Serializable(with = InstantAsEpochSecondsSerializer::class)
  val exp: Instant,
  val issuedAt: Instant,
  val unauthorizedHeaderName: String?,
  val unauthorizedHeaderValue: String? = null,
)
