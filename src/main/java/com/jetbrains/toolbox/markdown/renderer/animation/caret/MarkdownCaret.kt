package com.jetbrains.toolbox.markdown.renderer.animation.caret

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock

/** How far into the text the animation has got: elements that start before [offset] are shown. */
data class MarkdownCaret(val offset: Int) {
  /** The caret never moves back. */
  fun forwardTo(other: MarkdownCaret): MarkdownCaret = if (other.offset > offset) other else this

  companion object {
    val INITIAL: MarkdownCaret = MarkdownCaret(0)
  }
}

fun Int.getCaret(): MarkdownCaret = MarkdownCaret(this)

/** Moves the caret of a rendering as the configuration's animation wants it. */
sealed interface MarkdownCaretTracker {
  @Composable
  fun Track(context: MarkdownRenderingContext, root: MarkdownSkeletonBlock)

  /** Shows everything at once: the caret goes to the end of the text. */
  data object Snap : MarkdownCaretTracker {
    @Composable
    override fun Track(context: MarkdownRenderingContext, root: MarkdownSkeletonBlock) {
      val end = (root.range.last + 1).getCaret()
      LaunchedEffect(end) {
        context.caret.value = context.caret.value.forwardTo(end)
      }
    }
  }

  /** Leaves the caret to the animated elements, each moving it past itself when it has been shown. */
  data object Default : MarkdownCaretTracker {
    @Composable
    override fun Track(context: MarkdownRenderingContext, root: MarkdownSkeletonBlock) {
    }
  }

  companion object {
    /** Installs the tracker that the context's configuration names. */
    @Composable
    fun Install(context: MarkdownRenderingContext, root: MarkdownSkeletonBlock) {
      context.configuration.animation.tracker.Track(context, root)
    }
  }
}
