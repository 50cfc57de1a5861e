/*
 * Shows the tools-migrated snackbar after a one-second pause.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.manager.SnackbarManager
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

suspend fun showToolsMigratedSnackbar(snackbarManager: SnackbarManager) {
    // If the calling coroutine is cancelled during this wait, no snackbar is shown.
    delay(1.seconds)
    snackbarManager.showSnackbar(snackbarManager.toolsSuccessfullyMigrated())
}
