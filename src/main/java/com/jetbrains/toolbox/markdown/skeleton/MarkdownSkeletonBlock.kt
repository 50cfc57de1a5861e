/*
 * Wraps a parsed AST node with the source text it came from and its child blocks, and exposes its
 * text, element type and character span. Leaf and Composite differ only in whether children are
 * supplied. visit walks the tree depth-first, parent before children.
 */
package com.jetbrains.toolbox.markdown.skeleton

import org.intellij.markdown.IElementType
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.getTextInNode

abstract class MarkdownSkeletonBlock(
    private val node: ASTNode,
    val file: CharSequence,
    val children: List<MarkdownSkeletonBlock>,
    val finished: Boolean // True when something follows this block or the whole input is complete
    ) {
    val text : CharSequence by lazy { node.getTextInNode(file) }
    val type: IElementType
        get() = node.type
    val range: IntRange
        get() = (node.startOffset until node.endOffset)
    /**
     * The range drops the node's exclusive end, so offsets 3 to 7 give range 3..6 and length 4,
     * and an empty node at 5 gives 5..4 and length 0.
     */
    val length: Int
        get() = range.endInclusive - range.start + 1

    /**
     * Returns false as soon as the visitor rejects any block, and that block's children are then
     * skipped.
     */
    fun visit(visitor: (MarkdownSkeletonBlock) -> Boolean): Boolean {
        if (!visitor(this)) return false
        for (child in children) {
            // stop as soon as a visit asks to
            if (!child.visit(visitor)) {
                return false
            }
        }
        return true
    }

    class Leaf(
        node: ASTNode,
        finished: Boolean,
        file: CharSequence
    ) : MarkdownSkeletonBlock(node, file, emptyList(), finished)

    class Composite(
         node: ASTNode,
         finished: Boolean,
         children: List<MarkdownSkeletonBlock>,
         file: CharSequence
    ) : MarkdownSkeletonBlock(node, file, children, finished)
}
