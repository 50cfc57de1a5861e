/*
 * Reveals a rendered Markdown text element chunk by chunk once the shared caret reaches its range.
 * Each time the text changes, only characters beyond those already chunked become new timed
 * chunks, each animated in its own coroutine. When the element is finished, the caret moves past
 * its range.
 */
package com.jetbrains.toolbox.markdown.renderer.animation.typing

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.buildAnnotatedString
import com.jetbrains.toolbox.markdown.configuration.MarkdownElementAnimation
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.caret.getCaret
import com.jetbrains.toolbox.markdown.renderer.inline.MarkdownRenderedText
import com.jetbrains.toolbox.markdown.utils.delayUntil
import com.jetbrains.toolbox.markdown.utils.join
import com.jetbrains.toolbox.markdown.utils.transparency
import kotlin.math.min
import kotlin.time.Clock
import kotlinx.coroutines.launch

@Composable
fun MarkdownTypingText(
  text: MarkdownRenderedText,
  finished: Boolean,
  range: IntRange,
  context: MarkdownRenderingContext,
  animation: MarkdownElementAnimation.Typing
) {
  var caret by context.caret
  // Child is not visible with current caret - nothing to do for now
  if (caret.offset < range.start) {
    return
  }

  // Kept across recompositions, so existing chunks keep animating instead of being rebuilt.
  var animated: MarkdownAnimatedText by remember {
    mutableStateOf(MarkdownAnimatedText(listOf(), 0))
  }

  LaunchedEffect(text) {
    val chunking = TextChunkingStrategy.create(animation)
    // New chunks are scheduled behind the latest pending start among running chunks, or start now
    // if none run.
    val start = animated.running.maxOfOrNull {
      it.whenNextChunkAnimationStarts
    } ?: Clock.System.now()
    // With 10 characters chunked and text of length 15, only characters 10 to 14 are chunked; min
    // covers text that shrank.
    val threshold = min(animated.endExclusive, text.length)
    val newChunks = chunking.chunk(start, text.subSequence(threshold, text.length), context)
    newChunks.forEach {
      launch { it.animate() }
    }
    animated = animated.copy(animated.chunks + newChunks, text.length)
  }
  LaunchedEffect(finished) {
    if (finished) {
      // Move the caret past this element once the last chunk has started animating
      delayUntil(animated.whenLastAnimationStarts)
      caret = caret.forwardTo((range.endInclusive + 1).getCaret())
    }
  }
  Text(
    buildAnnotatedString {
      append(animated.finished.map { it.text }.join())
      // Only the earliest prefetch running chunks are drawn, each faded by its animated value.
      val visible = animated.running.sortedBy { it.start }.take(animation.prefetch)
      for (chunk in visible) {
        append(chunk.text.transparency(chunk.animatable.value))
      }
    },
    inlineContent = text.inlineTextContent
  )
}
