package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Drawn behind the content by WithBackground, which passes a fill-max-size modifier.
 */
interface Background {

    @Composable
    fun render(modifier: Modifier)

    @Composable
    fun windowBackground(): Color
}
