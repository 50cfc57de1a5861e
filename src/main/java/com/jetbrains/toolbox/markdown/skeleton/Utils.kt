/*
 * Helpers that pick children by element type and compute the combined span of a list of blocks. An
 * empty list gives null, or an error in rangeOrFail.
 */
package com.jetbrains.toolbox.markdown.skeleton

import org.intellij.markdown.IElementType

fun MarkdownSkeletonBlock.childOf(vararg type: IElementType) = children.firstOrNull { it.type in type }

fun MarkdownSkeletonBlock.childrenNotOf(vararg type: IElementType) = children.filter { it.type !in type }

fun List<MarkdownSkeletonBlock>.range(): IntRange? = if (isEmpty()) {
    null
} else {
    // Gaps are covered, so blocks at 0..2 and 5..8 give 0..8.
    IntRange(minOf { it.range.start }, maxOf { it.range.endInclusive })
}

fun List<MarkdownSkeletonBlock>.rangeOrFail(): IntRange =
    range() ?: error("List was empty")
