// Stand-in for the IDE platform's name matching, written from the program's calls: how letter case
// counts when a pattern is matched.
package com.intellij.util.text.matching

enum class MatchingMode { IGNORE_CASE }
