/*
 * Holds a list of custom headers with expiry and issue times, plus an optional unauthorized-header
 * name and value, and renders them as text. The exp field is written as epoch seconds through its
 * own serializer, while issuedAt uses the default Instant serializer.
 */
package com.jetbrains.toolbox.enterprise.comms

import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import com.jetbrains.toolbox.network.util.redact
import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CustomHeadersDto(
  val headers: List<CustomHeaderDto>,
  @Serializable(with = InstantAsEpochSecondsSerializer::class)
  val exp: Instant,
  val issuedAt: Instant,
  val unauthorizedHeaderName: String?,
  val unauthorizedHeaderValue: String? = null,
)

/**
 * Header names are printed as they are and only header values go through redact. Every entry ends
 * with a comma and exp closes the text, so one header A gives "CustomHeadersDto(A=<redacted
 * value>,issuedAt=…,exp=…)".
 */
fun CustomHeadersDto.toRedactedString() = buildString {
  append("CustomHeadersDto(")
  headers.forEach {
    append("${it.name}=${it.value.redact()}")
    append(",")
  }
  append("issuedAt=$issuedAt,")
  unauthorizedHeaderName?.let {
    append("unauthorizedHeaderName=$it,")
  }
  unauthorizedHeaderValue?.let {
    append("unauthorizedHeaderValue=$it,")
  }
  append("exp=$exp)")
}
