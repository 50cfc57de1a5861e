/*
 * Holds parsed non-blank lines untrimmed; getOptions returns trimmed copies, and toString rejoins
 * each line newline-terminated.
 */
package com.jetbrains.toolbox.intellij

class LegacyVmOptionsEditor private constructor(private val options: MutableList<String>) {

  fun getOptions(): List<String> = options.map { it.trim() }

  override fun toString(): String {
    return options.joinToString(separator = "") { "$it\n" }
  }

  companion object {

    fun fromString(content: String): LegacyVmOptionsEditor {
      // For example, "-Xmx1g\n\n -ea" keeps "-Xmx1g" and " -ea".
      return content.lines().filter { it.isNotBlank() }.toMutableList().let { LegacyVmOptionsEditor(it) }
    }

  }

}
