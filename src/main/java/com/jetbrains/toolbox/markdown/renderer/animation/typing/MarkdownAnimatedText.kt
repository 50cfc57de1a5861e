/*
 * Groups the chunks of one animated text with an exclusive end offset. It reports the latest
 * next-chunk start and sorts chunks by whether their Animatable is running.
 */
package com.jetbrains.toolbox.markdown.renderer.animation.typing

import kotlin.time.Instant

internal data class MarkdownAnimatedText(val chunks: List<AnimatedTextChunk>, val endExclusive: Int) {
    /**
     * This is null when chunks is empty.
     */
    val whenLastAnimationStarts: Instant? = chunks.maxByOrNull { it.whenNextChunkAnimationStarts }?.whenNextChunkAnimationStarts

    /**
     * It is recomputed on every read. Chunks that have not started also count, because an idle
     * Animatable is not running.
     */
    val finished: List<AnimatedTextChunk>
        get() = chunks.filter { !it.animatable.isRunning }
    val running: List<AnimatedTextChunk>
        get() = chunks.filter { it.animatable.isRunning }
}
