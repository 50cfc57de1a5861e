package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.image.ImageKey
import org.jetbrains.crystal.Icon

/**
 * The action mark at the end of a tool row ([icon]: an arrow, or an external link), shown while [visible]; its room
 * is kept either way, so the row does not move.
 */
@Composable
fun ToolAction(visible: Boolean, modifier: Modifier = Modifier, icon: ImageKey) {
    Box(modifier.size(2.unit)) {
        if (visible) Icon(icon, size = 2.unit)
    }
}
