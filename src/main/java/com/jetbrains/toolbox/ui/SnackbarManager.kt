/*
 * Maps a Compose Material snackbar result, which may be null, onto the application's own
 * SnackbarResult type.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.material.SnackbarResult

/**
 * Returns the normalized representation of the [SnackbarResult].
 */
internal fun SnackbarResult?.normalize(): com.jetbrains.toolbox.SnackbarResult = when (this) {
    SnackbarResult.ActionPerformed -> com.jetbrains.toolbox.SnackbarResult.PrimaryAction
    // A dismissed snackbar counts as the secondary action, and null reaches NoAction through else.
    SnackbarResult.Dismissed -> com.jetbrains.toolbox.SnackbarResult.SecondaryAction
    else -> com.jetbrains.toolbox.SnackbarResult.NoAction
}
