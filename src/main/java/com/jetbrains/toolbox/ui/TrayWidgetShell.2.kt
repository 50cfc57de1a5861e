package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A composable which initially displays a [loadingContent], then switches to the view produced by [uiBuilderFun]. If the real view
 * is ready fast enough, it works as if [loadingContent] was never shown at all.
 */
@Composable
fun WithLoadingScreen(loadingContent: @Composable () -> Unit, uiBuilderFun: suspend () -> @Composable () -> Unit) {
    val blockingTimeout = 50.milliseconds

    val computationScope = rememberComputationScope()
    val realViewResult = remember {
        computationScope.async {
            uiBuilderFun()
        }
    }

    // Blocks composition for at most 50 ms. If the real view is ready by then, it shows on the
    // first frame and the loading screen never appears; on timeout this is null.
    val fastResult = remember {
        runBlocking {
            withTimeoutOrNull(blockingTimeout) {
                realViewResult.await()
            }
        }
    }
    val resultState = remember { mutableStateOf<@Composable (() -> Unit)?>(fastResult) }
    // Runs once, and waits for the slower result only when the blocking wait timed out.
    LaunchedEffect(Unit) {
        if (resultState.value == null) {
            resultState.value = realViewResult.await()
        }
    }

    val result = resultState.value
    if (result == null) {
        loadingContent()
    } else {
        result.invoke()
    }
}
