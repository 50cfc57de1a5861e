/*
 * Fade-style visibility composables built on AnimatedVisibility, with optional start and end
 * callbacks. The main FadeInOut syncs a remembered MutableTransitionState to `visible` on every
 * recomposition and keeps a remembered flag marking a run in progress. SideEffects then fire
 * onAnimationStart once when the transition leaves idle and onAnimationEnd once when it returns to
 * idle. FastFadeInOut only swaps the default transitions, and the nullable overload treats null as
 * hidden.
 */
package org.jetbrains.crystal.animations

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * A wrapper on AnimatedVisibility with default enter and exit transitions
 */
@Composable
fun FadeInOut(
    visible: Boolean,
    modifier: Modifier = Modifier,
    enter: EnterTransition = defaultEnterTransition,
    exit: ExitTransition = defaultExitTransition,
    onAnimationStart: ((Boolean) -> Unit)? = null,
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    content: @Composable AnimatedVisibilityScope.() -> Unit
) {
    // The initial and target states both start equal to `visible`, so the first composition plays
    // no enter animation; later changes to `visible` start one.
    val visibleState = remember { MutableTransitionState(visible) }
    visibleState.targetState = visible
    // Stays true from the first non-idle composition until idle is seen again, so each callback
    // fires once per run rather than on every frame.
    var animatedState by remember { mutableStateOf(false) }
    AnimatedVisibility(visibleState, modifier, enter, exit, content = content)
    if (visibleState.isIdle) {
        if (animatedState) {
            // target state changed and current animation has stopped
            SideEffect {
                animatedState = false
                // currentState tells where the run settled, such as true after a fade-in and false
                // after a fade-out.
                onAnimationEnd?.invoke(visibleState.currentState)
            }
        }
    } else {
        // target state changed and current animation has started
        SideEffect {
            // Fires the start callback once per run. targetState is the state being entered.
            if (!animatedState) {
                onAnimationStart?.invoke(visibleState.targetState)
            }
            animatedState = true
        }
    }
}

@Composable
fun FastFadeInOut(
    visible: Boolean,
    modifier: Modifier = Modifier,
    enter: EnterTransition = fastEnterTransition,
    exit: ExitTransition = fastExitTransition,
    onAnimationStart: ((Boolean) -> Unit)? = null,
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    content: @Composable AnimatedVisibilityScope.() -> Unit
) {
    FadeInOut(visible, modifier, enter, exit, onAnimationStart, onAnimationEnd, content)
}

/**
 * Variant for a quick check of value being null or not
 */
@Composable
fun <T> FadeInOut(
    value: T?,
    modifier: Modifier = Modifier,
    enter: EnterTransition = defaultEnterTransition,
    exit: ExitTransition = defaultExitTransition,
    onAnimationStart: ((Boolean) -> Unit)? = null,
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    content: @Composable AnimatedVisibilityScope.(T) -> Unit
) {
    var lastNonNullValue by remember { mutableStateOf<T?>(null) }
    if (value != null) {
        // This is not cleared on null, so content keeps rendering the old value while it fades
        // out.
        lastNonNullValue = value
    }
    FadeInOut(value != null, modifier, enter, exit, onAnimationStart, onAnimationEnd) {
        // This is null only if no non-null value has arrived yet, and then nothing is rendered.
        lastNonNullValue?.let { content(it) }
    }
}
