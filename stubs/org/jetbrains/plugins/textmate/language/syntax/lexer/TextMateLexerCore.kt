// Stand-in for the TextMate grammar engine's lexer, written from the program's calls. No grammar
// bundles ship with the program, so the lexer gives the whole text one token of the language's root
// scope.
package org.jetbrains.plugins.textmate.language.syntax.lexer

import org.jetbrains.plugins.textmate.language.syntax.TextMateLanguageDescriptor
import org.jetbrains.plugins.textmate.language.syntax.selector.TextMateSelectorWeigher
import org.jetbrains.plugins.textmate.regex.RegexFactory

/** A scope and the scopes it is nested in. */
class TextMateScope(val scopeName: CharSequence?, val parent: TextMateScope?) {
  override fun toString(): String = generateSequence(this) { it.parent }.mapNotNull { it.scopeName }.toList().reversed().joinToString(" ")
}

/** [startOffset] inclusive, [endOffset] exclusive, in the tokenized text. */
class TextmateToken(val scope: TextMateScope, val startOffset: Int, val endOffset: Int)

interface TextMateSyntaxMatcher

class TextMateSyntaxMatcherImpl(val regexFactory: RegexFactory, val weigher: TextMateSelectorWeigher) : TextMateSyntaxMatcher

/** The same matcher; matches would be cached. */
fun TextMateSyntaxMatcher.caching(): TextMateSyntaxMatcher = this

class TextMateLexerCore(
  private val languageDescriptor: TextMateLanguageDescriptor,
  private val syntaxMatcher: TextMateSyntaxMatcher,
  private val lineLimit: Int,
  private val stripWhitespaces: Boolean,
) {
  fun tokenize(text: String): List<TextmateToken> =
    if (text.isEmpty()) emptyList()
    else listOf(TextmateToken(TextMateScope(languageDescriptor.rootScopeName, null), 0, text.length))
}
