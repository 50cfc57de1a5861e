package org.jetbrains.crystal.layout

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition

/**
 * What the expanded content of a [CollapsibleColumn] may ask of it.
 */
interface CollapsibleColumnScope {
    /**
     * Scrolls the enclosing scrollable so that the whole column shows.
     */
    fun bringContentIntoView()
}

/**
 * Shows [expandedContent] while [expanded], else [collapsedContent] (if any), sliding between
 * them. [onAnimationStart] and [onAnimationEnd] are told whether the switch opens.
 */
@Composable
fun AccordionSwitch(
    expanded: Boolean,
    modifier: Modifier = Modifier,
    onAnimationStart: ((Boolean) -> Unit)? = null,
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    collapsedContent: (@Composable () -> Unit)? = null,
    expandedContent: @Composable () -> Unit,
) {
    val state = remember { MutableTransitionState(expanded) }
    state.targetState = expanded
    val running = !state.isIdle
    val started = remember { booleanArrayOf(false) }
    LaunchedEffect(running) {
        if (running) {
            started[0] = true
            onAnimationStart?.invoke(state.targetState)
        } else if (started[0]) {
            onAnimationEnd?.invoke(state.currentState)
        }
    }
    Column(modifier) {
        AnimatedVisibility(state, enter = defaultVerticalExpandTransition, exit = defaultVerticalShrinkTransition) {
            expandedContent()
        }
        if (collapsedContent != null) {
            AnimatedVisibility(!expanded, enter = defaultVerticalExpandTransition, exit = defaultVerticalShrinkTransition) {
                collapsedContent()
            }
        }
    }
}
