package org.jetbrains.crystal.layout

import androidx.compose.foundation.layout.ColumnScope

/**
 * The receiver of a [VerticalZebra]'s content: a column's scope, unrelated to HorizontalZebraScope.
 */
interface VerticalZebraScope : ColumnScope
