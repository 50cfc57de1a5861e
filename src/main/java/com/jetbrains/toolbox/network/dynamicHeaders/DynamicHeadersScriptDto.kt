/*
 * Serializable pairing of a header script list with an Instant exp, which
 * InstantAsEpochSecondsSerializer writes as whole epoch seconds.
 */
package com.jetbrains.toolbox.network.dynamicHeaders

import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class DynamicHeadersScriptDto(
    val headers: List<DynamicHeaderScriptDto>,
    @Serializable(with = InstantAsEpochSecondsSerializer::class)
    val exp: Instant
)
