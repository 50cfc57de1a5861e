package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

/**
 * Encapsulates UI state and actions on it.
 */
interface UIWindowManager {

    /**
     * Whether the window is currently shown and focused.
     */
    val isWindowShown: StateFlow<Boolean>
    val isWindowFocused: StateFlow<Boolean>

    suspend fun showWindow()

    suspend fun hideWindow()

    suspend fun hideAndDisposeWindow()

    fun updateWindowShownStatus(shown: Boolean)

    fun updateWindowFocusedStatus(focused: Boolean)
}
