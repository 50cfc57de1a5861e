package com.jetbrains.toolbox

/**
 * Whether a search [filter] finds this value: the filter, trimmed, occurs in it whatever the case. An empty filter
 * finds every value.
 */
fun String.valueMatches(filter: String): Boolean = contains(filter.trim(), ignoreCase = true)

/** The same test as [String.valueMatches], for callers that pass the value first. */
@JvmName("valueMatchesOf")
fun valueMatches(value: String, filter: String): Boolean = value.valueMatches(filter)
