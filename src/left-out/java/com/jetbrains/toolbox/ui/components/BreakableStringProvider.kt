/*
 * Builds a scope from the given strings, remembered across recompositions, and runs the content
 * inside it, passing the scope's first breakable string.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun breakableStringProvider(vararg strings: String, content: @Composable BreakableStringProviderScope.(String) -> Unit) {
    val scope = remember(strings) { BreakableStringProviderScopeImpl(*strings) }
    val (firstBreakableString) = scope.breakableStrings
    scope.content(firstBreakableString)
}
