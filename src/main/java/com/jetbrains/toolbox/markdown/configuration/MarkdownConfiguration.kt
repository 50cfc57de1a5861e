/*
 * Builds the animation setup for rendering Markdown: an Animation maps each Markdown element type
 * to how it appears (typing, fade or instant snap), plus a caret tracker and a base tick.
 * Instances come from the companion factories none() and default(tick), which expand set-keyed
 * tables into one entry per type through of(). The init check then requires every type in the
 * animated set to have an entry. Renderers look up a type's animation with animationForOrFail when
 * an entry must exist, or with animationForOrNull otherwise.
 */
package com.jetbrains.toolbox.markdown.configuration

import com.jetbrains.toolbox.common.ai.getCharactersPerSecond
import com.jetbrains.toolbox.markdown.renderer.animation.caret.MarkdownCaretTracker
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import org.intellij.markdown.IElementType
import org.intellij.markdown.MarkdownElementTypes.PARAGRAPH
import org.intellij.markdown.MarkdownTokenTypes.Companion.ATX_CONTENT
import org.intellij.markdown.MarkdownTokenTypes.Companion.ATX_HEADER
import org.intellij.markdown.MarkdownTokenTypes.Companion.BLOCK_QUOTE
import org.intellij.markdown.MarkdownTokenTypes.Companion.CODE_FENCE_CONTENT
import org.intellij.markdown.MarkdownTokenTypes.Companion.CODE_FENCE_START
import org.intellij.markdown.MarkdownTokenTypes.Companion.HORIZONTAL_RULE
import org.intellij.markdown.MarkdownTokenTypes.Companion.LIST_BULLET
import org.intellij.markdown.MarkdownTokenTypes.Companion.LIST_NUMBER

data class MarkdownConfiguration(
  val animation: Animation,
) {
  data class Animation private constructor(
    private val elements: Map<IElementType, MarkdownElementAnimation>,
    /**
     * The tracker for typing animations.
     */
    val tracker: MarkdownCaretTracker,
    /**
     * The base tick for all animations.
     */
    val tick: Duration,
  ) {
    init {
      // Extra types beyond the animated set are allowed, but a missing one throws
      // IllegalArgumentException when the object is built.
      require(animated.all { it in elements }) { "All the elements should be presented in the animation map" }
    }

    internal fun animationForOrFail(type: IElementType): MarkdownElementAnimation {
      // Throws IllegalStateException for a type with no entry, such as any type outside the
      // animated set in the factories shown here.
      return elements[type] ?: error("Can't find animation for $type")
    }

    internal fun animationForOrNull(type: IElementType): MarkdownElementAnimation? {
      return elements[type]
    }

    companion object {
      private val animated = setOf(
        PARAGRAPH,
        LIST_BULLET,
        LIST_NUMBER,
        BLOCK_QUOTE,
        CODE_FENCE_START,
        CODE_FENCE_CONTENT,
        ATX_HEADER,
        ATX_CONTENT,
        HORIZONTAL_RULE,
      )

      private fun of(
        elements: Map<Set<IElementType>, MarkdownElementAnimation>,
        tracker: MarkdownCaretTracker,
        tick: Duration,
      ): Animation {
        return Animation(
          // One entry per element type, sharing the animation of its set
          elements = elements
            .flatMap { (k, v) -> k.map { it to v } }
            .toMap(),
          tracker = tracker,
          tick = tick,
        )
      }

      fun none(): Animation {
        return of(
          elements = mapOf(
            animated to MarkdownElementAnimation.Snap,
          ),
          tracker = MarkdownCaretTracker.Snap,
          tick = 0.seconds,
        )
      }

      /**
       * With a tick of 50 ms, typed chunks wait 50 to 250 ms, and block fades last 100 ms.
       */
      fun default(tick: Duration): Animation {
        return of(
          elements = mapOf(
            setOf(
              PARAGRAPH,
              LIST_BULLET,
              LIST_NUMBER,
              ATX_CONTENT,
            ) to MarkdownElementAnimation.Typing.PerChunk(
              speedIn = getCharactersPerSecond(20)..getCharactersPerSecond(1_000),
              delayIn = tick..tick * 5,
              durationIn = 0.5.seconds..1.seconds,
              prefetch = 100,
            ),
            setOf(
              CODE_FENCE_CONTENT,
            ) to MarkdownElementAnimation.Typing.PerLine(
              speedIn = getCharactersPerSecond(20)..getCharactersPerSecond(1_000),
              delayIn = tick..tick * 5,
              durationIn = 0.5.seconds..2.seconds,
              prefetch = 3,
            ),
            setOf(
              BLOCK_QUOTE,
              CODE_FENCE_START,
              ATX_HEADER,
              HORIZONTAL_RULE,
            ) to MarkdownElementAnimation.Fade.Block(
              duration = tick * 2,
            ),
          ),
          tracker = MarkdownCaretTracker.Default,
          tick = tick,
        )
      }
    }
  }
}
