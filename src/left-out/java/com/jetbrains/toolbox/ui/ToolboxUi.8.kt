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
 * Renders a loading screen while some computation is in progress
 *
 * If the computation takes less than 50 ms to complete we switch to the second phase right away
 */
@Composable
fun WithLoadingScreen(
    loadingScreen: @Composable () -> Unit,
    realViewInitializer: suspend () -> @Composable () -> Unit
) {
    /**
     * How long we are willing to block before showing the loading screen. Note that this will happen only for the first load
     */
    val blockingTimeout = 50.milliseconds

    val computationScope = rememberComputationScope()
    // Remembered so the initializer starts only once, not on every recomposition.
    val realViewResult = remember { computationScope.async { realViewInitializer() } }
    val fastResult = remember {
        runBlocking {
            // A timeout yields null but only cancels this wait, so the remembered async
            // initializer keeps running for the effect below.
            withTimeoutOrNull(blockingTimeout) { realViewResult.await() }
        }
    }
    val resultState = remember { mutableStateOf(fastResult) }
    LaunchedEffect(Unit) {
        // Skip waiting when the blocking phase already produced the view.
        if (resultState.value == null)
            resultState.value = realViewResult.await()
    }

    resultState.value?.invoke() ?: loadingScreen()
}
