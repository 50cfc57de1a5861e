package com.jetbrains.toolbox.platform.llm.endpoints.functions

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * A function call process may have multiple updates and even interactions after the initial call!
 *
 * @property updates A [Flow] of [LlmFunctionUpdateEvent] representing the events emitted during the call process.
 */
data class LlmFunctionCallProcess(val updates: Flow<LlmFunctionUpdateEvent>) {
  /**
   * Both factories wrap a single-event flow, so a collector gets exactly one event, a Response or
   * an Error, and then completion, with no Progress or InteractiveRequest before it.
   */
  companion object {
    /**
     * Creates a failed LlmFunctionCallProcess with the specified reason.
     *
     * @param reason the reason for the failure.
     * @return A new LlmFunctionCallProcess instance representing a failure.
     */
    fun failed(reason: String): LlmFunctionCallProcess = LlmFunctionCallProcess(flowOf(LlmFunctionUpdateEvent.Error(reason)))

    /**
     * Creates a successful LlmFunctionCallProcess with a single text response.
     *
     * @param text the text response.
     * @return A new LlmFunctionCallProcess instance representing a successful response.
     */
    fun textResponse(text: String): LlmFunctionCallProcess = LlmFunctionCallProcess(flowOf(LlmFunctionUpdateEvent.Response(listOf(FunctionResultContent.Text(text)))))
  }
}
