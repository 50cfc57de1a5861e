package com.jetbrains.toolbox

import com.jetbrains.toolbox.window.WindowState
import kotlinx.coroutines.flow.StateFlow

/** The main window: whether and how it is shown, and the requests to show, hide and close it. */
interface WindowManager {
    val windowState: StateFlow<WindowState>

    suspend fun showWindow()

    suspend fun hideWindow()

    suspend fun closeWindow()
}
