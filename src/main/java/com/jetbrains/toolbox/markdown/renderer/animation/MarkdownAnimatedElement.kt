/*
 * Reveals rendered markdown elements according to the animation configured for each element's
 * type. Block content and text both look up that animation and pass the descriptor's range and the
 * shared rendering context to a snap, fade-in or (text only) typing composable. The layout helpers
 * compose nothing until the context's caret reaches the element's range start. The skeleton-block
 * overload builds the descriptor itself and hands it to its layout lambda.
 */
package com.jetbrains.toolbox.markdown.renderer.animation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.markdown.configuration.MarkdownElementAnimation
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.fade.MarkdownFadeInBlock
import com.jetbrains.toolbox.markdown.renderer.animation.snap.MarkdownSnapBlock
import com.jetbrains.toolbox.markdown.renderer.animation.typing.MarkdownTypingText
import com.jetbrains.toolbox.markdown.renderer.inline.MarkdownRenderedText
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock

@Composable
fun MarkdownAnimatedContent(
    descriptor: MarkdownAnimatedElementDescriptor,
    context: MarkdownRenderingContext,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The animation is resolved from the descriptor's type on every composition, so a
    // configuration change takes effect on the next recomposition.
    val animation = context.configuration.animation.animationForOrFail(descriptor.type)

    // Block content only handles Snap and Fade; any other animation kind, such as Typing, throws
    // during composition.
    when (animation) {
        is MarkdownElementAnimation.Snap ->
            MarkdownSnapBlock(
                range = descriptor.range,
                context = context,
            ) {
                // The caller's content needs a ColumnScope receiver, so it is wrapped in a Column
                // inside the animated block.
                Column(content = content)
            }

        is MarkdownElementAnimation.Fade ->
            MarkdownFadeInBlock(
                range = descriptor.range,
                animation = animation,
                context = context,
            ) {
                Column(content = content)
            }

        else -> error("Unsupported animation: $animation")
    }
}

@Composable
fun MarkdownAnimatedText(
    descriptor: MarkdownAnimatedElementDescriptor,
    context: MarkdownRenderingContext,
    content: MarkdownRenderedText,
) {
    // The rendered text is split into the annotated string and the inline content map that Text
    // needs for embedded elements.
    val (annotatedText, inlineTextContent) = content

    val animation = context.configuration.animation.animationForOrFail(descriptor.type)

    when (animation) {
        is MarkdownElementAnimation.Snap ->
            MarkdownSnapBlock(
                range = descriptor.range,
                context = context,
            ) {
                Text(text = annotatedText, inlineContent = inlineTextContent)
            }

        is MarkdownElementAnimation.Fade ->
            MarkdownFadeInBlock(
                range = descriptor.range,
                animation = animation,
                context = context,
            ) {
                Text(text = annotatedText, inlineContent = inlineTextContent)
            }

        is MarkdownElementAnimation.Typing ->
            MarkdownTypingText(
                text = content,
                finished = descriptor.finished,
                range = descriptor.range,
                context = context,
                animation = animation,
            )
    }
}

/**
 * Prevents the element from showing while the current caret position is before the element's range
 */
@Composable
fun MarkdownAnimatedLayout(
    descriptor: MarkdownAnimatedElementDescriptor,
    context: MarkdownRenderingContext,
    layout: @Composable () -> Unit,
) {
    // Reading the delegated caret state subscribes this composable, so it recomposes whenever the
    // caret moves.
    val caret by context.caret

    // caret has not reached the start of the block yet, prevent showing the element
    if (caret.offset < descriptor.range.start) {
        return
    }

    // This is reached once the caret offset is at least the range start, for example with a start
    // of 40, a caret at 39 hides the element and a caret at 40 shows it.
    layout()
}

@Composable
fun MarkdownAnimatedLayout(
    block: MarkdownSkeletonBlock,
    context: MarkdownRenderingContext,
    layout: @Composable (descriptor: MarkdownAnimatedElementDescriptor) -> Unit,
) {
    val descriptor = MarkdownAnimatedElementDescriptor(block)
    return MarkdownAnimatedLayout(descriptor, context) {
        layout(descriptor)
    }
}
