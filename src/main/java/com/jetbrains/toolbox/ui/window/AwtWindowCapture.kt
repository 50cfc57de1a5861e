/*
 * Copies the AWT window behind a Compose window scope into a shared reference when this suspend
 * function runs, so holders of that reference can reach it.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.window.WindowScope

import java.awt.Window

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

internal class AwtWindowCapture(
    private val awtWindow: Ref.ObjectRef<Window>,
    private val containerScope: WindowScope,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        awtWindow.element = containerScope.window
    }

}
