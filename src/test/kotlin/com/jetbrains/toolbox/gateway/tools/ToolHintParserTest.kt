package com.jetbrains.toolbox.gateway.tools

import com.jetbrains.toolbox.tools.BuildNumberRule
import com.jetbrains.toolbox.tools.ProductCodeRule
import kotlin.test.Test
import kotlin.test.assertEquals

/** A link's or plugin's IDE hint becomes the search rules that pick the remote IDE. */
class ToolHintParserTest {
  private val parser = ToolHintParserImpl()

  @Test
  fun `product code and build components become rules, wildcards match any`() {
    assertEquals(setOf(ProductCodeRule("IU"), BuildNumberRule("241", 0), BuildNumberRule("150", 2)), parser.parse("IU-241.*.150"))
    assertEquals(setOf(ProductCodeRule("GO")), parser.parse("GO"))
    assertEquals(setOf(BuildNumberRule("233", 0)), parser.parse("*-233"))
  }
}
