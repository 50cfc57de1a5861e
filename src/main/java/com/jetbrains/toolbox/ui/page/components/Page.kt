/*
 * Page fills its space and hands its onHeaderHidden callback to descendants through a composition
 * local, and ReportPageHeaderHidden inside the content calls it with the hidden flag. Outside any
 * Page, reports go to a no-op default.
 */
package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

private val LocalPageHeaderVisibilityReporter = staticCompositionLocalOf<(Boolean) -> Unit> {
    {}
}

@Composable
fun Page(
    modifier: Modifier = Modifier,
    onHeaderHidden: (Boolean) -> Unit = {},
    content: @Composable () -> Unit
) {
    CompositionLocalProvider(LocalPageHeaderVisibilityReporter provides onHeaderHidden) {
        Box(
            modifier = modifier
                .fillMaxSize()
        ) {
            content()
        }
    }
}

@Composable
internal fun ReportPageHeaderHidden(hidden: Boolean) {
    val reporter = LocalPageHeaderVisibilityReporter.current

    // Keyed on both values, so the callback fires once per change rather than on every
    // recomposition.
    LaunchedEffect(reporter, hidden) {
        reporter(hidden)
    }
}
