package com.jetbrains.toolbox.markdown.configuration

import com.jetbrains.toolbox.common.ai.TextGenerationSpeed
import kotlin.ranges.ClosedRange
import kotlin.time.Duration

/**
 * Sealed interface for animations that may be applied to markdown elements.
 */
sealed interface MarkdownElementAnimation {
  /**
   * Fade animation for the element.
   */
  sealed interface Fade : MarkdownElementAnimation {
    /**
     * The duration of the fade.
     */
    val duration: Duration

    /**
     * "Block" fade animation.
     */
    data class Block(
      override val duration: Duration,
    ) : Fade
  }

  /**
   * Typing animation.
   *
   * Provides a configuration of the typing animation for the element. For example, element
   * is typed per chunk, per line, or something else.
   */
  sealed interface Typing : MarkdownElementAnimation {
    /**
     * The speed is clamped into speedIn first, so an input outside the range acts like the nearest
     * bound.
     */
    fun charactersPer(
      tick: Duration,
      speed: TextGenerationSpeed,
    ): Double = (speed.coerceIn(speedIn)).per(tick)

    /**
     * Computed like durationPer but clamped into delayIn, so even an empty chunk waits at least
     * delayIn.start.
     */
    fun delayPer(
      chunk: CharSequence,
      speed: TextGenerationSpeed,
    ): Duration = (speed.coerceIn(speedIn)).per(chunk.length).coerceIn(delayIn)

    /**
     * With durationIn = 0.5..1 s, a chunk computed at 3 s types in 1 s and one at 0.1 s in 0.5 s.
     * A range whose start exceeds its end makes coerceIn throw IllegalArgumentException.
     */
    fun durationPer(
      chunk: CharSequence,
      speed: TextGenerationSpeed,
    ): Duration = (speed.coerceIn(speedIn)).per(chunk.length).coerceIn(durationIn)

    /**
     * All input speeds will be coerced into this speed range.
     */
    val speedIn: ClosedRange<TextGenerationSpeed>

    /**
     * The range the typing duration of a chunk is coerced into.
     */
    val durationIn: ClosedRange<Duration>

    /**
     * The range the delay for a chunk is coerced into.
     */
    val delayIn: ClosedRange<Duration>

    /**
     * The amount of text that should be prefetched ahead of the text that is being rendered.
     */
    val prefetch: Int

    /**
     * Typing animation per each chunk of the element.
     */
    data class PerChunk(
      override val speedIn: ClosedRange<TextGenerationSpeed>,
      override val durationIn: ClosedRange<Duration>,
      override val delayIn: ClosedRange<Duration>,
      override val prefetch: Int,
    ) : Typing

    /**
     * Typing animation per each line of the element.
     *
     * @see PerChunk
     */
    data class PerLine(
      override val speedIn: ClosedRange<TextGenerationSpeed>,
      override val durationIn: ClosedRange<Duration>,
      override val delayIn: ClosedRange<Duration>,
      override val prefetch: Int,
    ) : Typing
  }

  /**
   * No animation.
   */
  data object Snap : MarkdownElementAnimation
}
