package com.jetbrains.toolbox.platform.llm.endpoints.functions

import kotlinx.serialization.json.JsonObject

/**
 * Defines an AI function that can be called by an AI.
 * @property name Name of the [LlmFunction]
 * @property description Optional description of the [LlmFunction], used by AI to determine if it should be called at all
 * @property params JSON description of the possible params
 */
interface LlmFunction {
  val name: String
  /**
   * Null means no description, leaving only the name and params for the AI to decide whether to
   * call it.
   */
  val description: String?
  val params: FunctionInputParams

  /**
   * Suspending call of the [LlmFunction]. May not finish anything synchronously, but can return some
   * status flow to let clients check it
   * @param input JSON input params
   */
  suspend fun call(input: JsonObject): LlmFunctionCallProcess?
}
