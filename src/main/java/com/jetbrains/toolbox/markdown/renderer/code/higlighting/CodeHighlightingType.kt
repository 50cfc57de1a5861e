/*
 * Kinds of token an engine can tag; Theme maps each to a color.
 */
package com.jetbrains.toolbox.markdown.renderer.code.higlighting

enum class CodeHighlightingType {
    COMMENT,
    KEYWORD,
    STRING,
    CONSTANT,
    VARIABLE,
    PARAMETER,
    IDENTIFIER,
    CLASS_NAME,
    FUNCTION_NAME,
}
