package org.jetbrains.crystal.layout

import androidx.compose.foundation.layout.RowScope

/**
 * The receiver of a [HorizontalZebra]'s content: a row's scope.
 */
interface HorizontalZebraScope : RowScope
