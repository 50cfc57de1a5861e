package com.jetbrains.app.desktop.compose

import androidx.compose.runtime.Composable

internal object ComposableSingletonsWindowHeaderContentManagerKt {
    private val lambda: @Composable () -> Unit = {
    }

    /**
     * Always returns the same empty composable instance.
     */
    internal fun getLambda(): @Composable () -> Unit {
        return lambda
    }
}
