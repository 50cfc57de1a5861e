package com.jetbrains.toolbox.common.code

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/** A programming language, known by its name in the highlighting grammars, e.g. "kotlin". */
data class LanguageId(val name: String) {
  override fun toString(): String = name
}

/** The languages the program knows by name. */
object Languages {
  val text: LanguageId = LanguageManager.registerLanguage("text")
  val markdown: LanguageId = LanguageManager.registerLanguage("markdown")
  val go: LanguageId = LanguageManager.registerLanguage("go")
  val batch: LanguageId = LanguageManager.registerLanguage("batch")
  val coffeeScript: LanguageId = LanguageManager.registerLanguage("coffeescript")
  val javaScript: LanguageId = LanguageManager.registerLanguage("javascript")
  val powershell: LanguageId = LanguageManager.registerLanguage("powershell")
  val python: LanguageId = LanguageManager.registerLanguage("python")
  val r: LanguageId = LanguageManager.registerLanguage("r")
  val regexp: LanguageId = LanguageManager.registerLanguage("regexp")
  val ruby: LanguageId = LanguageManager.registerLanguage("ruby")
  val yaml: LanguageId = LanguageManager.registerLanguage("yaml")
  val kotlin: LanguageId = LanguageManager.registerLanguage("kotlin")
  val terraform: LanguageId = LanguageManager.registerLanguage("terraform")
  val cSharp: LanguageId = LanguageManager.registerLanguage("csharp")
  val fSharp: LanguageId = LanguageManager.registerLanguage("fsharp")
  val shell: LanguageId = LanguageManager.registerLanguage("shell")
  val c: LanguageId = LanguageManager.registerLanguage("c")
  val objectiveC: LanguageId = LanguageManager.registerLanguage("objectivec")
  val cpp: LanguageId = LanguageManager.registerLanguage("cpp")
  val wasm: LanguageId = LanguageManager.registerLanguage("wasm")
  val dockerfile: LanguageId = LanguageManager.registerLanguage("dockerfile")
}

/** Language ids by name, compared ignoring case; names seen in code blocks are added as they come. */
object LanguageManager {
  private val byName = ConcurrentHashMap<String, LanguageId>()

  fun getLanguageId(name: String): LanguageId? {
    Languages.text // the known languages are registered first
    return byName[name.lowercase(Locale.ROOT)]
  }

  fun registerLanguage(name: String): LanguageId = byName.computeIfAbsent(name.lowercase(Locale.ROOT)) { LanguageId(name) }
}
