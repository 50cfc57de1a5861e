/*
 * Splits rendered markdown text into timed pieces for a typing animation. Each strategy first cuts
 * the AnnotatedString into parts, then folds those parts into AnimatedTextChunk values. Each
 * chunk's start is the given instant plus the summed delays of the chunks before it. PerCharacters
 * sizes parts by characters per animation tick and speed. PerLine cuts after each newline, and
 * create picks the strategy from the Typing variant.
 */
package com.jetbrains.toolbox.markdown.renderer.animation.typing

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.markdown.configuration.MarkdownElementAnimation
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.inline.MarkdownRenderedText
import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlin.time.Instant

internal sealed class TextChunkingStrategy(val animation: MarkdownElementAnimation.Typing) {

    abstract suspend fun chunk(
        start: Instant,
        text: MarkdownRenderedText,
        context: MarkdownRenderingContext,
    ): List<AnimatedTextChunk>

    class PerCharacters(animation: MarkdownElementAnimation.Typing) :
        TextChunkingStrategy(animation) {

        override suspend fun chunk(
            start: Instant,
            text: MarkdownRenderedText,
            context: MarkdownRenderingContext,
        ) = chunk(text.annotatedString, text.inlineTextContent, context).fold(
            Duration.ZERO to mutableListOf<AnimatedTextChunk>()
        ) { (previous, acc), part ->
            val chunk = AnimatedTextChunk(
                start = start + previous,
                text = part,
                duration = animation.durationPer(part, context.speed),
                delay = animation.delayPer(part, context.speed),
                Animatable(0f),
            )
            acc.add(chunk)
            (previous + chunk.delay) to acc
        }.second

        private fun chunk(
            text: AnnotatedString,
            contents: Map<String, InlineTextContent>,
            context: MarkdownRenderingContext,
        ) = sequence {
            var index = 0
            // Only annotations whose item is a key of the inline content map count, and each
            // becomes an inclusive range, so an annotation spanning 3 to 5 becomes 3..4.
            val ranges = text.getStringAnnotations(0, text.length)
                .filter { contents.keys.contains(it.item) }
                .map { IntRange(it.start, it.end - 1) }
                .sortedBy { it.first }

            while (index < text.length) {
                // charactersPer may be fractional, so the cut is rounded; at index 10 with 2.6
                // characters per tick, the cut falls at 13.
                var nextIndex = (index + animation.charactersPer(
                    tick = context.configuration.animation.tick,
                    speed = context.speed
                )).roundToInt()

                for (range in ranges) {
                    // A cut that lands inside an inline content range moves past its end so the
                    // placeholder is never split. Because the ranges are sorted, a jump into a
                    // later range is caught later in the same loop.
                    if (nextIndex in range) nextIndex = range.endInclusive + 1
                }

                // ensures that surrogate pairs stay intact
                while (nextIndex < text.length && text[nextIndex].isSurrogate()) {
                    nextIndex++
                }

                // This line keeps at least one character per part when rounding gives no progress,
                // and it clamps a cut that runs past the end of the text.
                nextIndex = nextIndex.coerceIn(index + 1, text.length)
                yield(text.subSequence(index, nextIndex))
                index = nextIndex
            }
        }
    }

    class PerLine(animation: MarkdownElementAnimation.Typing) :
        TextChunkingStrategy(animation) {

        override suspend fun chunk(
            start: Instant,
            text: MarkdownRenderedText,
            context: MarkdownRenderingContext,
        ) = chunk(text.annotatedString).fold(
            Duration.ZERO to mutableListOf<AnimatedTextChunk>()
        ) { (previous, acc), part ->
            val chunk = AnimatedTextChunk(
                start = start + previous,
                text = part,
                duration = animation.durationPer(part, context.speed),
                delay = animation.delayPer(part, context.speed),
                Animatable(0f),
            )
            acc.add(chunk)
            (previous + chunk.delay) to acc
        }.second

        private fun chunk(
            text: AnnotatedString,
        ) = sequence {
            var start = 0
            var index = 0

            while (index < text.length) {
                // Each newline stays with the line it ends, so "a\nb" yields "a\n" and then "b".
                when (text[index]) {
                    '\n' -> {
                        index++
                        yield(text.subSequence(start, index))
                        start = index
                    }

                    else -> index++
                }
            }

            // This yields trailing text that has no final newline; empty text yields no parts at
            // all.
            if (start < text.length) {
                yield(text.subSequence(start, text.length))
            }
        }
    }

    companion object {
        fun create(animation: MarkdownElementAnimation.Typing): TextChunkingStrategy {
            // The when is exhaustive over the sealed Typing variants, so adding a variant requires
            // a branch here.
            return when (animation) {
                is MarkdownElementAnimation.Typing.PerChunk -> PerCharacters(animation)
                is MarkdownElementAnimation.Typing.PerLine -> PerLine(animation)

            }
        }
    }
}
