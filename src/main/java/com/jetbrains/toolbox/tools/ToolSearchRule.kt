package com.jetbrains.toolbox.tools

/**
 * One rule of a search for an IDE build, as IDE links give them.
 */
sealed interface ToolSearchRule

/**
 * The build number's component at [componentIndex] equals [pattern].
 */
data class BuildNumberRule(val pattern: String, val componentIndex: Int) : ToolSearchRule

/**
 * The product code, or the tool id without hyphens, equals [pattern].
 */
data class ProductCodeRule(val pattern: String) : ToolSearchRule
