package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.theme.ThemeColor

/**
 * A background drawn by a composable (a screen's own artwork) over a window filled with [windowColor].
 */
class ComposableBackground(private val windowColor: ThemeColor, private val content: @Composable () -> Unit) : Background {
    @Composable
    override fun render(modifier: Modifier) {
        Box(modifier) { content() }
    }

    @Composable
    override fun windowBackground(): Color = windowColor.current
}
