/*
 * Language choices for the catalog tag filter; each value is the exact string looked up in a
 * course's tags.
 */
package com.jetbrains.toolbox.feature.academy.ui.data

@Suppress("unused")
enum class LanguageTag(
  override val value: String,
): Tag {
  CPP("C/C++"),
  GO("Go"),
  JAVA("Java"),
  JAVASCRIPT("JavaScript"),
  KOTLIN("Kotlin"),
  PYTHON("Python"),
  RUST("Rust"),
  SCALA("Scala"),
}
