package org.jetbrains.crystal

import androidx.compose.material.ElevationOverlay
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp

/**
 * Menus keep their own background at any elevation.
 */
val DropdownElevationOverlay: ElevationOverlay = object : ElevationOverlay {
    @Composable
    override fun apply(color: Color, elevation: Dp): Color = color
}

/**
 * Arrow keys on a dropdown's anchor are kept from scrolling the page around it.
 */
val DropdownKeyHandler: (KeyEvent) -> Boolean = { it.key == Key.DirectionUp || it.key == Key.DirectionDown }

/**
 * Closes an open dropdown on Escape.
 */
fun DropdownCloseKeyHandler(onDismissRequest: () -> Unit): (KeyEvent) -> Boolean = {
    if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) {
        onDismissRequest()
        true
    } else {
        false
    }
}
