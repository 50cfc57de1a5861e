/*
 * Shows a fixed snackbar, stops waiting after five seconds and logs whatever the wait produced.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

/** Shows a snackbar with a 5-second timeout and logs the result. */
private suspend fun showTimeoutSnackbar(snackbarManager: SnackbarManager) {
    // withTimeoutOrNull cancels the showSnackbar call once five seconds pass and yields null, so a
    // logged null can mean the timeout fired.
    val result = withTimeoutOrNull(5.seconds) {
        snackbarManager.showSnackbar(
            SnackbarInfo(
                title = "Timeout test",
                text = "This snackbar has a 5s timeout",
                actionButtonText = "OK",
                actionButtonNegative = "Cancel",
                idForTests = "timeout-test",
            )
        )
    }
    Logger.info("SnackbarManager timeout result: $result")
}
