/*
 * Adds vertical space between one Markdown block and the next, picking the gap from the two block
 * types and halving it in compact mode. The type checks below feed that choice. The structural
 * filter drops end-of-line and whitespace tokens so that only real blocks are spaced.
 */
package com.jetbrains.toolbox.markdown.renderer.block

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes

@Composable
fun BlockSpacer(
    current: MarkdownSkeletonBlock,
    next: MarkdownSkeletonBlock?,
    context: MarkdownRenderingContext
) {
    // The last block gets no trailing space.
    if (next == null) return

    val space = spacingBetween(current, next, context.compact)

    if (space > 0.dp) {
        Spacer(modifier = Modifier.height(space))
    }
}

private fun spacingBetween(
    current: MarkdownSkeletonBlock,
    next: MarkdownSkeletonBlock,
    compactMode: Boolean
): Dp {
    // The branches are tried in order and the first match wins. Pairs are directional, so a
    // paragraph followed by a heading gets 1.5 units, but a heading followed by a paragraph falls
    // through to 0.75.
    val base = when {
        (current.isParagraph() || current.isList()) && (next.isParagraph() || next.isList() || next.isHeading()) ->
            1.5.unit
        current.isQuote() && next.isQuote() ->
            0.75.unit
        current.isCodeBlock() || next.isCodeBlock() ->
            2.unit
        current.isHorizontalRule() || next.isHorizontalRule() ->
            2.unit
        current.isListItem() && next.isListItem() ->
            1.5.unit
        else ->
            .75.unit
    }
    // Compact mode halves whichever gap was chosen, so 2 units becomes 1.
    return if (compactMode) base / 2 else base
}

fun MarkdownSkeletonBlock.isParagraph() = type == MarkdownElementTypes.PARAGRAPH

fun MarkdownSkeletonBlock.isList() = type in listOf(MarkdownElementTypes.UNORDERED_LIST, MarkdownElementTypes.ORDERED_LIST)

fun MarkdownSkeletonBlock.isListItem() = type == MarkdownElementTypes.LIST_ITEM

fun MarkdownSkeletonBlock.isHeading(): Boolean {
    return type in listOf(
        MarkdownElementTypes.ATX_1,
        MarkdownElementTypes.ATX_2,
        MarkdownElementTypes.ATX_3,
        MarkdownElementTypes.ATX_4,
        MarkdownElementTypes.ATX_5,
        MarkdownElementTypes.ATX_6
    )
}

fun MarkdownSkeletonBlock.isQuote() = type == MarkdownElementTypes.BLOCK_QUOTE

fun MarkdownSkeletonBlock.isCodeBlock() = type in listOf(MarkdownElementTypes.CODE_FENCE, MarkdownElementTypes.CODE_BLOCK)

fun MarkdownSkeletonBlock.isHorizontalRule() = type == MarkdownTokenTypes.HORIZONTAL_RULE

/**
 * Everything except end-of-line and whitespace tokens counts as a block to render and space.
 */
fun MarkdownSkeletonBlock.isStructuralBlock(): Boolean {
    return type !in setOf(MarkdownTokenTypes.EOL, MarkdownTokenTypes.WHITE_SPACE)
}

fun List<MarkdownSkeletonBlock>.filterStructuralBlocks(): List<MarkdownSkeletonBlock> {
    return this.filter { it.isStructuralBlock() }
}
