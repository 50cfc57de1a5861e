package com.jetbrains.toolbox.markdown.renderer.animation.snap

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import kotlin.ranges.IntRange

/**
 * Renders [content] only once the caret of [context] has reached the start of [range].
 */
@Composable
public fun MarkdownSnapBlock(
    range: IntRange,
    context: MarkdownRenderingContext,
    content: @Composable () -> Unit,
) {
    // A caret exactly at range.first already renders the block; the end of the range is never
    // checked.
    if (context.caret.value.offset < range.first) {
        return
    }

    content()
}
