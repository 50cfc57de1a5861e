/*
 * Gives wizard step content back and forward navigation, plus sizing that scales heights against a
 * 700-unit reference window height.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Size
import org.jetbrains.crystal.LocalApplicationWindow

interface WizardScope {

    // Falls back to 440x700 while the window size is still unspecified
    @get:Composable
    val windowsSize: Size
        get() = LocalApplicationWindow.current.size.let {
            if (it == Size.Unspecified) Size(440f, 700f) else it
        }

    /**
     * Window height divided by 700. For example, the 440x700 fallback gives 1.0 and a 1050-high
     * window gives 1.5, so withVerticalRatio(100) returns 150.
     */
    @get:Composable
    val verticalRatio
        get() = windowsSize.height / 700

    @Composable
    fun withVerticalRatio(height: Int): Float = height * verticalRatio

    fun goBack()

    fun goForward()
}
