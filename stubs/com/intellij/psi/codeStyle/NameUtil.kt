// Stand-in for the IDE platform's name matcher, written from the program's calls: a wildcard matcher
// where '*' stands for any text and ' ' separates words that must all appear, in order.
package com.intellij.psi.codeStyle

import com.intellij.util.text.matching.MatchingMode

object NameUtil {
  @JvmStatic
  fun buildMatcher(pattern: String, mode: MatchingMode): MinusculeMatcher = MinusculeMatcher(pattern, mode)
}

class MinusculeMatcher internal constructor(pattern: String, private val mode: MatchingMode) {
  private val anchored = !pattern.startsWith("*")
  private val fragments = pattern.split('*', ' ').filter { it.isNotEmpty() }

  fun matches(name: String): Boolean = matchStarts(name) != null

  /** Higher for a better match: longer fragments, at the start or at word starts, in exact case; 0 if none. */
  fun matchingDegree(name: String): Int {
    val starts = matchStarts(name) ?: return 0
    var degree = 1
    fragments.forEachIndexed { i, fragment ->
      val start = starts[i]
      degree += fragment.length * 10
      if (start == 0) degree += 100
      else if (!name[start - 1].isLetterOrDigit() || (name[start].isUpperCase() && name[start - 1].isLowerCase())) degree += 30
      if (name.regionMatches(start, fragment, 0, fragment.length, ignoreCase = false)) degree += 5
    }
    if (starts.isNotEmpty() && starts.last() + fragments.last().length == name.length) degree += 10
    return degree
  }

  /** Where each fragment matches, each after the previous; null when one doesn't. */
  private fun matchStarts(name: String): IntArray? {
    val ignoreCase = mode == MatchingMode.IGNORE_CASE
    val starts = IntArray(fragments.size)
    var from = 0
    fragments.forEachIndexed { i, fragment ->
      val start = name.indexOf(fragment, from, ignoreCase)
      if (start < 0 || (i == 0 && anchored && start != 0)) return null
      starts[i] = start
      from = start + fragment.length
    }
    return starts
  }
}
