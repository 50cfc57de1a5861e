/*
 * Highlights code by running a TextMate lexer and translating each token's scope chain into a
 * CodeHighlightingType. create reads the bundle collection, and any exception there yields the
 * empty engine instead. Lexers are loaded lazily per LanguageId into a soft-valued cache that also
 * stores failures, so an unavailable language is not looked up again while its entry lives.
 * highlight reuses the previous result's tokens for unchanged complete lines and tokenizes only
 * the rest.
 */
package com.jetbrains.toolbox.markdown.renderer.code.higlighting.textmate

import com.github.benmanes.caffeine.cache.Caffeine
import com.jetbrains.toolbox.common.code.LanguageId
import com.jetbrains.toolbox.markdown.renderer.code.higlighting.CodeHighlightingEngine
import com.jetbrains.toolbox.markdown.renderer.code.higlighting.CodeHighlightingToken
import com.jetbrains.toolbox.markdown.renderer.code.higlighting.CodeHighlightingType
import org.jetbrains.plugins.textmate.language.syntax.lexer.TextMateLexerCore
import org.jetbrains.plugins.textmate.language.syntax.lexer.TextMateScope
import org.jetbrains.plugins.textmate.language.syntax.lexer.TextmateToken
import org.tinylog.kotlin.Logger
import java.util.concurrent.CancellationException

internal class TextMateHighlighting(private val bundle: BundleCollection) : CodeHighlightingEngine {
  companion object {
    private val mapping: Map<Set<String>, CodeHighlightingType> = mapOf(
      setOf("comment", "comment.line", "comment.block", "comment.documentation") to CodeHighlightingType.COMMENT,
      setOf("string") to CodeHighlightingType.STRING,
      setOf("constant", "constant.number", "constant.numeric", "constant.character.escape", "constant.character.entity") to CodeHighlightingType.CONSTANT,
      setOf("keyword", "keyword.function", "keyword.declaration", "keyword.operator", "storage", "storage.type") to CodeHighlightingType.KEYWORD,
      setOf("entity.name.function") to CodeHighlightingType.FUNCTION_NAME,
      setOf("entity.name", "entity.name.class") to CodeHighlightingType.CLASS_NAME,
      setOf("entity") to CodeHighlightingType.IDENTIFIER,
      setOf("variable", "variable.parameter") to CodeHighlightingType.VARIABLE
    )

    // Longest selectors first, so the most specific one matches
    private val selectors: List<String> = mapping.keys.flatten().sortedBy { -it.length }

    /**
     * Walks from the innermost scope outward, and the first scope whose name starts with some
     * selector decides. For "entity.name.function.kotlin", "entity.name.function" wins over
     * "entity.name" and "entity", giving FUNCTION_NAME. A chain with no match ends at a null
     * parent and returns null. Each selector sits in only one set, so the reverse lookup at the
     * end is unambiguous.
     */
    private fun select(scopes: TextMateScope?): CodeHighlightingType? {
      scopes ?: return null
      val selector = selectors.find { scopes.scopeName?.startsWith(it) == true }
        ?: return select(scopes.parent)
      return mapping.entries.find { selector in it.key }?.value
    }

    fun create(): CodeHighlightingEngine {
      return try {
        TextMateHighlighting(BundleCollection.read())
      } catch (e: Exception) {
        Logger.error(e)
        CodeHighlightingEngine.Empty
      }
    }
  }

  private val lexers = Caffeine.newBuilder()
    .softValues()
    .build<LanguageId, Result<TextMateLexerCore>> { languageId ->
      if (bundle.isLexerAvailable(languageId.name)) {
        // Cancellation is rethrown rather than cached. Any other throwable becomes a cached
        // failure and is logged once per load.
        val result = try {
          Result.success(bundle.createLexerProvider(languageId.name).lexer)
        } catch (e: CancellationException) {
          throw e
        } catch (t: Throwable) {
          Result.failure(t)
        }
        result.exceptionOrNull()?.let { Logger.error(it, "Failed to load lexer provider") }
        result
      } else {
        Logger.debug("Lexer for ${languageId.name} is not available")
        // Stored as a failure so that highlight's getOrNull yields null, and only the kept tokens
        // survive.
        Result.failure(AssertionError("Lexer provider not found"))
      }
    }

  override fun highlight(
    languageId: LanguageId,
    code: String,
    previous: CodeHighlightingEngine.HighlightedCode
  ): CodeHighlightingEngine.HighlightedCode {
    // Identical text returns the previous result unchanged and skips the lexer entirely.
    if (previous.code == code) return previous
    val lexer = lexers[languageId].getOrNull()
    // Only the text after the last complete line of the previous code is tokenized again, when
    // code still starts with those lines; else all of it is. Only the tokens of those lines are kept.
    val offset = (previous.code.lastIndexOf('\n') + 1).takeIf { code.startsWith(previous.code.take(it)) } ?: 0
    val kept = previous.tokens.filter { it.range.first < offset }
    if (null != lexer) {
      // Previous "a\nbc" gives offset 2, so for "a\nbcd" only "bcd" is tokenized and its tokens
      // are shifted by 2.
      val toHighlight = code.substring(offset)
      if (toHighlight.isNotEmpty()) {
        val tokens = lexer
          .tokenize(toHighlight)
          .mapNotNull { it.toHighlightingToken(offset) }
        return CodeHighlightingEngine.HighlightedCode(code, languageId, kept + tokens)
      }
    }
    // Reached when there is no lexer or nothing after the offset. For example, previous "a\nb" cut
    // back to "a\n" gives offset 2 and an empty remainder, so only the first line's tokens stay.
    return CodeHighlightingEngine.HighlightedCode(code, languageId, kept)
  }

  /**
   * The range is built with .., so a token at startOffset 0 and endOffset 3 with offset 2 covers
   * 2..5. Tokens whose scopes map to no type are dropped.
   */
  private fun TextmateToken.toHighlightingToken(offset: Int): CodeHighlightingToken? {
    val range = (offset + startOffset)..(offset + endOffset)
    return select(scope)?.let { CodeHighlightingToken(range, it) }
  }
}
