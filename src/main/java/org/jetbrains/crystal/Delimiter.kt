package org.jetbrains.crystal

/**
 * Marker interface for Crystal delimiters.
 */
public interface Delimiter {
}
