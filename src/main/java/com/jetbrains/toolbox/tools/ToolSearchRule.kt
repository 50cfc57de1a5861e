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

/** Whether [descriptor] meets this rule; the same test [com.jetbrains.toolbox.tools.provider.BuildPredicate.bySearchRules] makes on feed builds. */
fun ToolSearchRule.match(descriptor: UniversalIntellijToolBuildDescriptor): Boolean = when (this) {
    is BuildNumberRule -> descriptor.buildNumber.components.getOrNull(componentIndex) == pattern
    is ProductCodeRule -> descriptor.productCode == pattern || descriptor.toolId.value.replace("-", "") == pattern
}

fun ToolSearchRule.toPrettyString(): String = when (this) {
    is BuildNumberRule -> "build component $componentIndex is '$pattern'"
    is ProductCodeRule -> "product code is '$pattern'"
}
