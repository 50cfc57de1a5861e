/*
 * Fills all the space it is given and centres a spinner with no progress value, so it keeps
 * spinning until the caller stops showing it.
 */
package com.jetbrains.toolbox.patronus.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Shown until the sign-in state is known. */
@Composable
fun PatronusLoadingFullScreen() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}
