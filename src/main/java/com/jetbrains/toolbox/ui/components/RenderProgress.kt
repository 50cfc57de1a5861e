/*
 * Draws a linear progress bar from an optional progress flow: without a flow the bar is
 * indeterminate, otherwise the flow is collected, throttled outside tests, and the bar animates
 * toward each new value inside a tooltip.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.sample

import org.jetbrains.crystal.testing.LocalTestingEnvironment

@Composable
fun RenderProgress(progress: ActionProgressViewModel?, indicatorModifier: Modifier) {
    RenderProgressFromFlow(progress?.value, indicatorModifier)
}

@Composable
private fun RenderProgressFromFlow(progressFlow: StateFlow<Float>?, indicatorModifier: Modifier) {
    // No flow means progress is unknown, so the indeterminate indicator is shown.
    if (progressFlow == null) {
        LinearProgressIndicator(indicatorModifier)
        return
    }

    val testing = LocalTestingEnvironment.current
    // Outside tests, the latest value is taken at most once per 100 ms, so rapid updates don't
    // recompose on every emission.
    val flow = if (testing) progressFlow else progressFlow.sample(100)
    val progressValue by flow.collectAsState(progressFlow.value)
    val animatedProgress = remember { Animatable(progressValue) }
    ProgressTooltip(progressValue) {
        LinearProgressIndicator(progress = animatedProgress.value, modifier = indicatorModifier)
    }

    // Keyed on the value, so each new value cancels the running animation and restarts it from the
    // current position.
    LaunchedEffect(progressValue) {
        animatedProgress.animateTo(progressValue, animationSpec = ProgressIndicatorDefaults.ProgressAnimationSpec)
    }
}
