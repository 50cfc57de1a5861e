package com.jetbrains.toolbox.enterprise.comms

import com.jetbrains.toolbox.network.util.redact

/**
 * Each header value is redacted; every field ends with a comma, and exp closes the string.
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
