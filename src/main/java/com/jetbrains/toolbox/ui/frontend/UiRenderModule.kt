/*
 * Declares a deprecated composable contract that renders a screen from an untyped vararg argument
 * list.
 */
package com.jetbrains.toolbox.ui.frontend

import androidx.compose.runtime.Composable

@Deprecated(
    message = "Marked for removal. Prefer UiRenderer<T> with the screen<T> Koin helper.",
)
interface UiRenderModule {
    @Composable
    fun render(vararg args: Any)
}
