/*
 * Builds an AnnotatedString of code colored by token type. HighlightText runs the engine on each
 * composition, feeding it its own last result, then adds one span per token.
 * LocalCodeHighlightingEngine lets callers supply the engine and throws if read without a
 * provider.
 */
package com.jetbrains.toolbox.markdown.renderer.code.higlighting

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import com.jetbrains.toolbox.common.code.LanguageId

val LocalCodeHighlightingEngine =
    compositionLocalOf<CodeHighlightingEngine> { error("LocalHighlighting not provided") }


@Composable
fun HighlightText(
    languageId: LanguageId,
    code: String,
    engine: CodeHighlightingEngine,
    theme: Theme
): AnnotatedString {
    // Kept across recompositions, so each call hands the engine its previous result. It is keyed
    // on languageId, so a new languageId resets it.
    var highlighting by remember(languageId) { mutableStateOf(CodeHighlightingEngine.HighlightedCode.empty(languageId)) }
    // Storing the result here makes it the previous input on the next composition.
    highlighting = engine.highlight(languageId, code, highlighting)
    return AnnotatedString.Builder(code).apply {
        for (element in highlighting.tokens) {
            // The span end is exclusive, so a token range of 0..3 styles characters 0 to 2.
            addStyle(SpanStyle(color = theme.get(element.type)), element.range.first, element.range.last)
        }
    }.toAnnotatedString()
}
