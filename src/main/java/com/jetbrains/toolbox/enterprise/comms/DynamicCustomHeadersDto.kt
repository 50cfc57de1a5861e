/*
 * Serializable list of custom headers with an expiry. The exp field is encoded as epoch seconds
 * and issuedAt as ISO-8601 text. Both private fields are still serialized, and
 * unauthorizedHeaderName may be null.
 */
package com.jetbrains.toolbox.enterprise.comms

import com.jetbrains.toolbox.common.serialization.DeprecatedInstantAsEpochSecondsSerializer
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class DynamicCustomHeadersDto(
    val headers: List<DynamicCustomHeaderDto>,
    @Serializable(DeprecatedInstantAsEpochSecondsSerializer::class)
    val exp: Instant,
    @Serializable(InstantIso8601Serializer::class)
    private val issuedAt: Instant,
    private val unauthorizedHeaderName: String?
)
