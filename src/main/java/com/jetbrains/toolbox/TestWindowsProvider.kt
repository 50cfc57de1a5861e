package com.jetbrains.toolbox

/**
 * Opens a sample window and a sample dialog, for checking the window machinery by hand (internal kitchen sink).
 */
interface TestWindowsProvider {
    suspend fun showTestWindow()
    suspend fun showTestDialog()
}
