/*
 * Tags one character range of highlighted code with its token kind.
 */
package com.jetbrains.toolbox.markdown.renderer.code.higlighting

data class CodeHighlightingToken(
    val range: IntRange,
    val type: CodeHighlightingType,
)
