package com.jetbrains.toolbox

/**
 * Whether a search [filter] typed by the user finds this text: the text holds the filter, ignoring
 * case and the blanks around the filter.
 */
fun String.valueMatches(filter: String): Boolean = contains(filter.trim(), ignoreCase = true)

@JvmName("valueMatchesIn")
fun valueMatches(value: String, filter: String): Boolean = value.valueMatches(filter)
