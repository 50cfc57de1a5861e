package org.jetbrains.crystal.animations

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

private const val FastDurationMillis = 150
private const val DefaultDurationMillis = 300

/**
 * The tween of small state changes: hover, focus, a color.
 */
fun <T> fastTween(delayMillis: Int = 0, easing: Easing = FastOutSlowInEasing): TweenSpec<T> =
    tween(FastDurationMillis, delayMillis, easing)

/**
 * The tween of larger changes: a theme switch, a panel appearing.
 */
fun <T> defaultTween(delayMillis: Int = 0, easing: Easing = FastOutSlowInEasing): TweenSpec<T> =
    tween(DefaultDurationMillis, delayMillis, easing)

val fastVerticalExpandTransition: EnterTransition = expandVertically(fastTween()) + fadeIn(fastTween())
val fastVerticalShrinkTransition: ExitTransition = shrinkVertically(fastTween()) + fadeOut(fastTween())
val defaultVerticalExpandTransition: EnterTransition = expandVertically(defaultTween()) + fadeIn(defaultTween())
val defaultVerticalShrinkTransition: ExitTransition = shrinkVertically(defaultTween()) + fadeOut(defaultTween())
val fastEnterTransition: EnterTransition = fadeIn(fastTween())
val fastExitTransition: ExitTransition = fadeOut(fastTween())
val defaultEnterTransition: EnterTransition = fadeIn(defaultTween())
val defaultExitTransition: ExitTransition = fadeOut(defaultTween())

/**
 * How long a resettable state keeps a value before falling back to its initial one.
 */
val RESETTABLE_STATE_TIMEOUT: Duration = 2.seconds

/**
 * A state that returns to [initial] [timeout] after it was last set to something else, such as a
 * "Copied" mark that goes away by itself.
 */
@Composable
fun <T> rememberResettableState(initial: T, timeout: Duration = RESETTABLE_STATE_TIMEOUT): MutableState<T> {
    val state = remember { mutableStateOf(initial) }
    LaunchedEffect(state.value) {
        if (state.value != initial) {
            delay(timeout)
            state.value = initial
        }
    }
    return state
}
