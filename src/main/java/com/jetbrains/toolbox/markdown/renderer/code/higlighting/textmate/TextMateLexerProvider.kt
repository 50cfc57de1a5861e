/*
 * Builds a TextMate lexer for one root scope from the shared syntax table.
 */
package com.jetbrains.toolbox.markdown.renderer.code.higlighting.textmate

import com.intellij.textmate.joni.JoniRegexFactory
import com.jetbrains.toolbox.common.code.LanguageId
import org.jetbrains.plugins.textmate.language.syntax.TextMateSyntaxTableCore
import org.jetbrains.plugins.textmate.language.syntax.lexer.caching
import org.jetbrains.plugins.textmate.language.syntax.lexer.TextMateLexerCore
import org.jetbrains.plugins.textmate.language.syntax.lexer.TextMateSyntaxMatcherImpl
import org.jetbrains.plugins.textmate.language.syntax.selector.caching
import org.jetbrains.plugins.textmate.language.syntax.selector.TextMateSelectorWeigherImpl
import org.jetbrains.plugins.textmate.regex.RememberingLastMatchRegexFactory
import org.jetbrains.plugins.textmate.regex.cachingRegexProvider

internal class TextMateLexerProvider(
  private val languageId: LanguageId,
  private val scope: CharSequence,
  private val table: TextMateSyntaxTableCore
) {
  /**
   * Each read assembles a new lexer with its own caches. TextMateHighlighting reads it once per
   * cache load and keeps the result.
   */
  val lexer: TextMateLexerCore
    get() {
      val descriptor = table.getLanguageDescriptor(scope)
      // Regexes compile through Joni, wrapped to remember the last match and then by
      // cachingRegexProvider. The weigher and matcher are likewise wrapped by caching().
      val regexFactory = RememberingLastMatchRegexFactory(JoniRegexFactory()).cachingRegexProvider()
      val weigher = TextMateSelectorWeigherImpl().caching()
      val matcher = TextMateSyntaxMatcherImpl(regexFactory, weigher).caching()
      return TextMateLexerCore(descriptor, matcher, -1, false)
    }
}
