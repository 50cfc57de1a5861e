package com.jetbrains.toolbox.platform.llm.endpoints.functions

import kotlinx.serialization.json.JsonObject

/**
 * Params object for a function in json schema format
 */
data class FunctionInputParams(
  val params: JsonObject,
  val required: List<String>,
) {
  companion object {
    /**
     * Shared instance for functions that take no input: no properties and no required names.
     */
    val NO_PARAMS: FunctionInputParams = FunctionInputParams(
      params = JsonObject(mapOf()),
      required = listOf(),
    )
  }
}
