package com.jetbrains.toolbox.gateway.tools

import com.jetbrains.toolbox.tools.BuildNumberRule
import com.jetbrains.toolbox.tools.ProductCodeRule
import com.jetbrains.toolbox.tools.ToolSearchRule

/** Turns a tool hint of a link or a plugin ("IU", "IU-241", "IU-241.15989.150", "*-241.*") into search rules. */
interface ToolHintParser {
  fun parse(hint: String): Set<ToolSearchRule>
}

/** The product code before the first '-', then one rule per dotted build component; '*' or an empty part matches any. */
class ToolHintParserImpl : ToolHintParser {
  override fun parse(hint: String): Set<ToolSearchRule> {
    val productCode = hint.substringBefore('-').trim()
    val build = hint.substringAfter('-', "").trim()
    val rules = mutableSetOf<ToolSearchRule>()
    if (productCode.isNotEmpty() && productCode != "*") rules += ProductCodeRule(productCode)
    if (build.isNotEmpty()) {
      build.split('.').forEachIndexed { index, component ->
        if (component.isNotEmpty() && component != "*") rules += BuildNumberRule(component, index)
      }
    }
    return rules
  }
}
