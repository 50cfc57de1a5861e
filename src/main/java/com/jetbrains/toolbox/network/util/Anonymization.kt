package com.jetbrains.toolbox.network.util

/**
 *
 * Replaces the string by first `10%` of its characters and postfixes `[Redacted]`.
 * E.g. `"Abacaba".redact()` -> `"[Redacted]"`
 */
fun String.redact(): String {
  val postfix = "[Redacted]"
  val leadingToDisplay = this.length / 10

  return if (leadingToDisplay > 0) {
    val prefixSubstring = substring(0, leadingToDisplay)
    "$prefixSubstring$postfix"
  } else {
    postfix
  }
}
