/*
 * Selects which way ArrowShape's triangle points: rightward or downward.
 */
package org.jetbrains.crystal

internal enum class ArrowDirection {
    ToRight,
    ToBottom
}
