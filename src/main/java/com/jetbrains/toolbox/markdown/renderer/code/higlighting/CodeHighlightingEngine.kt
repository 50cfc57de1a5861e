/*
 * Declares the contract for turning source text into colored token ranges. highlight takes a
 * language, the code and the result of the previous call, and returns a new HighlightedCode. Empty
 * returns the previous result unchanged, whatever the code.
 */
package com.jetbrains.toolbox.markdown.renderer.code.higlighting

import com.jetbrains.toolbox.common.code.LanguageId

interface CodeHighlightingEngine {
    fun highlight(
        languageId: LanguageId,
        code: String,
        previous: HighlightedCode,
    ): HighlightedCode

    data class HighlightedCode(
        val code: String,
        private val languageId: LanguageId,
        val tokens: List<CodeHighlightingToken>,
    ) {
        companion object {
            /**
             * Seed for the first call: no text and no tokens.
             */
            fun empty(languageId: LanguageId): HighlightedCode {
                return HighlightedCode("", languageId, listOf())
            }
        }
    }

    object Empty : CodeHighlightingEngine {
        override fun highlight(
            languageId: LanguageId,
            code: String,
            previous: HighlightedCode
        ): HighlightedCode {
            return previous
        }
    }
}
