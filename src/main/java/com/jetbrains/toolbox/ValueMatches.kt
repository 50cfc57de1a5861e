package com.jetbrains.toolbox

/**
 * A search filter's test: the value holds the filter text, in any case. A null value matches nothing.
 */
fun String?.valueMatches(filter: String): Boolean = this?.contains(filter, ignoreCase = true) == true

@JvmName("valueMatchesOf")
fun valueMatches(value: String?, filter: String): Boolean = value.valueMatches(filter)
