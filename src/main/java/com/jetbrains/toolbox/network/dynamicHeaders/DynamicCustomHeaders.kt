package com.jetbrains.toolbox.network.dynamicHeaders

import kotlin.time.Instant

/**
 * Represents a collection of dynamic headers item with associated metadata.
 *
 * @param headers List of custom headers.
 * @param exp Expiration time of the headers.
 * @param issuedAt Custom headers issuance time.
 */
class DynamicCustomHeaders(val headers: List<DynamicCustomHeader>, val exp: Instant, val issuedAt: Instant) {
    companion object {
        /**
         * Both times are DISTANT_PAST, so the empty instance has no headers and an expiry earlier
         * than any real instant.
         */
        fun empty() = DynamicCustomHeaders(
            emptyList(),
            Instant.DISTANT_PAST,
            Instant.DISTANT_PAST,
        )
    }

    override fun toString(): String {
        return "DynamicCustomHeaders(headers=$headers, exp=$exp, issuedAt=$issuedAt)"
    }

    override fun hashCode(): Int {
        var result = headers.hashCode()
        result = 31 * result + exp.hashCode()
        result = 31 * result + issuedAt.hashCode()
        return result
    }

    /**
     * Compares all three fields, as hashCode does, so the same headers with a different exp are
     * not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DynamicCustomHeaders) return false

        if (headers != other.headers) return false
        if (exp != other.exp) return false
        if (issuedAt != other.issuedAt) return false

        return true
    }
}
