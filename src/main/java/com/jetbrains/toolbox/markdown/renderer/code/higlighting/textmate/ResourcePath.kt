/*
 * Turns slash-separated resource paths into normalized segment lists, reads classpath resources by
 * their absolute form, and builds a case-insensitive map from language name to TextMate root
 * scope. BundleCollection.read parses the bundle list once. isLexerAvailable must hold before
 * createLexerProvider, because the provider lookup throws on a missing name.
 */
package com.jetbrains.toolbox.markdown.renderer.code.higlighting.textmate

import com.jetbrains.toolbox.common.code.LanguageId
import com.jetbrains.toolbox.markdown.utils.Resources
import org.jetbrains.plugins.textmate.language.syntax.TextMateSyntaxTableCore
import java.io.File
import java.io.InputStream
import java.nio.file.Paths

private data class ResourcePath(private val parts: List<String>) {
  companion object {
    /**
     * Splits every entry on '/' and drops "." and blank segments, so
     * of("./textmate//bundles.list") holds [textmate, bundles.list] and absolute() gives
     * "/textmate/bundles.list".
     */
    fun of(paths: List<String>): ResourcePath =
      ResourcePath(
        paths
          .flatMap { it.split("/") }
          .filter { it != "." }
          .filter { it.isNotBlank() }
          .toList()
      )
    fun of(path: String): ResourcePath = of(listOf(path))
  }

  /**
   * Throws NoSuchElementException when no segments are left, for example for of("/").
   */
  fun name(): String = parts.last()

  fun absolute(): String = parts.joinToString(prefix = "/", separator = "/")

  fun streamOrNull(): InputStream? = ResourcePath::class.java.getResourceAsStream(absolute())

  fun stream(): InputStream = checkNotNull(streamOrNull()) {
    "Can't find ${absolute()}"
  }

  fun lines(): List<String> = Resources.text(absolute())
    .lines()
    .filter(String::isNotBlank)

  /**
   * Normalizes with java.nio, so "/a/b" resolved with "../c" becomes "/a/c". The result is split
   * on the platform separator, and of then splits again on '/'.
   */
  fun resolve(vararg path: String): ResourcePath =
    Paths.get(absolute(), *path)
      .normalize()
      .toString()
      .split(File.separator)
      .let(::of)

  fun endsWith(path: String): Boolean = absolute().endsWith(path, ignoreCase = true)

  /**
   * zip stops at the shorter list, so this is true whenever either path is a prefix of the other.
   */
  operator fun contains(path: ResourcePath): Boolean =
    path.parts.zip(parts).all { (first, second) -> first == second }

  operator fun div(path: String): ResourcePath = resolve(path)
}

/**
 * The TextMate grammars the program ships, listed in the resource textmate/bundles.list as lines of
 * "<language name> <root scope>"; lines starting with '#' are comments.
 */
internal class BundleCollection private constructor(private val scopes: Map<String, String>) {
  /**
   * One table shared by every provider this collection creates.
   */
  private val table = TextMateSyntaxTableCore()

  fun isLexerAvailable(languageName: String): Boolean = languageName.lowercase() in scopes

  fun createLexerProvider(languageName: String): TextMateLexerProvider =
    TextMateLexerProvider(LanguageId(languageName), scopes.getValue(languageName.lowercase()), table)

  companion object {
    fun read(): BundleCollection =
      BundleCollection(
        ResourcePath.of("textmate/bundles.list").lines()
          .filterNot { it.startsWith("#") }
          .map { it.trim().split(Regex("\\s+"), limit = 2) }
          .associate { (name, scope) -> name.lowercase() to scope }
      )
  }
}
