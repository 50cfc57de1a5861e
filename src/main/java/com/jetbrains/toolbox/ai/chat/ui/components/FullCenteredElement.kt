package com.jetbrains.toolbox.ai.chat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Fills the available space and places [body] in its center, both horizontally and vertically.
 *
 * @param body Body element, which needs to be placed in the center.
 */
@Composable
fun FullCenteredElement(body: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Centering comes from this Row's arrangement and vertical alignment. The Row fills the
        // Box, so the Box's TopStart alignment has no visible effect.
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            body()
        }
    }
}
