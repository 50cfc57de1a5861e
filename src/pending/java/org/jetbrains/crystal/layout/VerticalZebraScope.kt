package org.jetbrains.crystal.layout

/**
 * Also empty, and unrelated to HorizontalZebraScope; neither interface extends the other.
 */
interface VerticalZebraScope
