package com.jetbrains.toolbox.markdown.renderer.code.higlighting.textmate

import com.jetbrains.toolbox.markdown.utils.Resources
import java.io.File
import java.io.InputStream
import java.nio.file.Paths

/**
 * Path segments with "." and blank parts removed, so of(listOf("./a//b/", "c")) holds [a, b, c]
 * and absolute() gives "/a/b/c".
 */
private data class ResourcePath(private val parts: List<String>) {
  companion object {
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
   * Throws NoSuchElementException when no segments are left, e.g. for "/".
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
   * Resolves ".." away: of("a/b").resolve("../c") holds [a, c].
   */
  fun resolve(vararg path: String): ResourcePath =
    Paths.get(absolute(), *path)
      .normalize()
      .toString()
      .split(File.separator)
      .let(::of)

  fun endsWith(path: String): Boolean = absolute().endsWith(path, ignoreCase = true)

  operator fun contains(path: ResourcePath): Boolean =
    path.parts.zip(parts).all { (first, second) -> first == second }

  operator fun div(path: String): ResourcePath = resolve(path)
}
