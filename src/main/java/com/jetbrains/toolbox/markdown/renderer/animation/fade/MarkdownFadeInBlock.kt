/*
 * Fades a Markdown block in once the shared caret from the rendering context reaches its range
 * start, then advances that caret past the block, so the caret both gates and sequences blocks.
 */
package com.jetbrains.toolbox.markdown.renderer.animation.fade

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.jetbrains.toolbox.markdown.configuration.MarkdownElementAnimation
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.caret.getCaret
import kotlin.ranges.IntRange

@Composable
internal fun MarkdownFadeInBlock(
    range: IntRange,
    animation: MarkdownElementAnimation.Fade,
    context: MarkdownRenderingContext,
    content: @Composable ColumnScope.() -> Unit
) {
    // Remembered and starting at 0, so the block is transparent until the effect animates it.
    val alpha = remember { Animatable(0f) }
    val caret = context.caret

    // The block stays hidden until the caret reaches its start.
    if (caret.value.offset < range.first) {
        return
    }

    // Keyed on Unit, so the fade and caret advance run once per entry into composition.
    LaunchedEffect(Unit) {
        alpha.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = animation.duration.inWholeMilliseconds.toInt(),
                delayMillis = 0
            )
        )
        // Runs after the fade ends; for range 10..24 it forwards the caret to one built from
        // offset 25.
        caret.value = caret.value.forwardTo((range.last + 1).getCaret())
    }

    Column(
        modifier = Modifier
            .alpha(alpha.value),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )

}
