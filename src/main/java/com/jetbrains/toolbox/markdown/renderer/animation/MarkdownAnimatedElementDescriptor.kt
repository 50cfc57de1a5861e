package com.jetbrains.toolbox.markdown.renderer.animation

import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import org.intellij.markdown.IElementType

/** The part of the text an animated element shows, its element type (which picks the animation) and whether it is complete. */
data class MarkdownAnimatedElementDescriptor(
  val range: IntRange,
  val type: IElementType,
  val finished: Boolean,
) {
  constructor(block: MarkdownSkeletonBlock) : this(block.range, block.type, block.finished)
}
