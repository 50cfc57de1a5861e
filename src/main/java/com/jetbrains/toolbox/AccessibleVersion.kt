package com.jetbrains.toolbox

/**
 * A version as a screen reader should say it: its parts apart, so "2024.1.2" is not read as a
 * number.
 */
fun accessibleVersion(version: String): String = version.split('.').joinToString(" . ")
