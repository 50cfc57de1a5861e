package com.jetbrains.toolbox.ui.components.form

import androidx.compose.foundation.layout.PaddingValues
import com.jetbrains.app.desktop.compose.unit

/**
 * The room around a form field: two units at the sides, one above and below.
 */
val defaultFieldPaddings: PaddingValues = PaddingValues(horizontal = 2.unit, vertical = 1.unit)

/**
 * In the remote-development views a field keeps less room at its end, like their list items.
 */
val defaultGatewayFieldPaddings: PaddingValues = PaddingValues(start = 2.unit, top = 1.unit, end = 0.5.unit, bottom = 1.unit)
