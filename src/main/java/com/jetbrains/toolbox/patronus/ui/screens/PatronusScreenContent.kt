/*
 * Lays out the sign-in prompt as a column-scoped composable: an h2-styled heading, a line
 * explaining that the user is not signed in, and a primary button that starts authentication
 * through the UI service from composition.
 */
package com.jetbrains.toolbox.patronus.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding

import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.patronus.ui.LocalPatronusUiService

import org.jetbrains.crystal.Button

/**
 * Composable lambdas of the no-auth screen, created once and shared.
 */
internal object PatronusScreenContent {
    internal object PatronusNoAuthScreen {
        /**
         * Kept as its own lambda so it can be passed as the content of CompositionLocalProvider,
         * which makes the h2 typography its default text style.
         */
        private val title: @Composable () -> Unit =
            @Composable {
                Text(text = "Please log in")
            }
        internal val content: @Composable ColumnScope.() -> Unit =
            @Composable {
                // Read here during composition because `current` is composable and cannot be
                // called from the onClick callback.
                val uiService = LocalPatronusUiService.current
                Row(modifier = Modifier.padding(bottom = 0.4.unit)) {
                    CompositionLocalProvider(
                        LocalTextStyle provides MaterialTheme.typography.h2,
                        content = title,
                    )
                }
                Row {
                    Text(text = "Seems like you're not signed in to Space, please do that")
                }
                Row {
                    Button(
                        text = "Log In",
                        primary = true,
                        onClick = { uiService.startAuth() },
                    )
                }
            }
    }
}
