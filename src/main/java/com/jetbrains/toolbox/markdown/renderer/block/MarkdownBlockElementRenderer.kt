/*
 * Base for block renderers tied to a fixed set of element types, with isApplicable testing a
 * block's type against that set.
 */
package com.jetbrains.toolbox.markdown.renderer.block

import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import org.intellij.markdown.IElementType

abstract class MarkdownBlockElementRenderer(private val types: Set<IElementType>) : MarkdownBlockRenderer {

    constructor(vararg types: IElementType) : this(types.toSet())

    fun isApplicable(block: MarkdownSkeletonBlock): Boolean {
        return block.type in types
    }

}
