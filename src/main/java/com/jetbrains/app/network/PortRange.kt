/*
 * Builds an inclusive port range that is checked on construction, then answers membership and
 * prints as "start-end". Bounds are checked before order, so 0-70000 and 70000-5 both throw
 * PortOutOfRangeException.
 */
package com.jetbrains.app.network

import kotlinx.serialization.Serializable

class InvalidPortRangeException(message: String) : IllegalArgumentException(message)

class PortOutOfRangeException(message: String) : IllegalArgumentException(message)

/** An inclusive range of TCP ports, [start] to [end], both within 1..65535. */
@Serializable
data class PortRange(val start: Int, val end: Int) {
    init {
        if (start !in VALID || end !in VALID) throw PortOutOfRangeException("Ports must be within [1, 65535]: $start-$end")
        if (start > end) throw InvalidPortRangeException("The lower bound $start is above the upper bound $end")
    }

    /**
     * Both ends count: 8000-8010 contains 8010 but not 8011.
     */
    operator fun contains(port: Int): Boolean = port in start..end

    override fun toString(): String = "$start-$end"

    private companion object {
        val VALID = 1..65535
    }
}
