/*
 * Parses Markdown text with the CommonMark flavour and mirrors the resulting AST as a tree of
 * skeleton blocks. parse builds the root, and buildBlock recurses, handing each child its next
 * sibling, or the parent's follower when the child is the last one. So a block counts as finished
 * once any node follows it in document order, or when the caller says the input is complete.
 */
package com.jetbrains.toolbox.markdown.skeleton

import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.flavours.commonmark.CommonMarkFlavourDescriptor
import org.intellij.markdown.parser.MarkdownParser

object MarkdownSkeleton {
    private val parser = MarkdownParser(CommonMarkFlavourDescriptor())

    fun parse(text: String, finished: Boolean): MarkdownSkeletonBlock {
        val root = parser.parse(MarkdownElementTypes.MARKDOWN_FILE, text, true)
        return buildBlock(text, root, null, finished)
    }

    private fun buildBlock(
        file: String,
        node: ASTNode,
        next: ASTNode?,
        finished: Boolean
    ): MarkdownSkeletonBlock {
        // Nodes without children become leaves. For example, in unfinished text the last leaf of
        // the last paragraph has no follower and stays unfinished, while every earlier leaf is
        // finished.
        return if (node.children.isEmpty()) {
            MarkdownSkeletonBlock.Leaf(
                node,
                next != null || finished,
                file
            )
        } else {
            MarkdownSkeletonBlock.Composite(
                node,
                next != null || finished,
                node.children
                    .mapIndexed { index, it -> // Annoyingly the AST only holds children, not siblings
                        Pair(
                            it,
                            node.children.getOrNull(index + 1)
                        )
                    }
                    .map { (child, sibling) ->
                        buildBlock(file, child, sibling ?: next, finished)
                    },
                file
            )
        }
    }
}
