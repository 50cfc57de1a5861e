package com.jetbrains.toolbox.platform.llm.endpoints.functions

import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmToolInteractiveRequestEntity

/**
 * Events a call process emits. Response and Error hold the final outcome. Progress and
 * InteractiveRequest may come before them. In Progress, stageText is private, so outside code can
 * read only the progress value.
 */
sealed interface LlmFunctionUpdateEvent {
  /**
   * Represents the final response from an LLM function call.
   *
   * @property result the final result content of the function call.
   */
  data class Response(val result: List<FunctionResultContent>) : LlmFunctionUpdateEvent

  /**
   * Represents an error that occurred during an LLM function call.
   *
   * @property reason the reason for the error.
   */
  data class Error(val reason: String) : LlmFunctionUpdateEvent

  /**
   * Represents progress updates from an LLM function call.
   *
   * @property progress the progress as a Float.
   * @property stageText the textual description of the current stage of progress. Optional.
   */
  data class Progress(val progress: Float, private val stageText: String?) : LlmFunctionUpdateEvent

  /**
   * Represents an interactive request from an LLM function call.
   *
   * @property request the interactive request entity containing details of the request.
   */
  data class InteractiveRequest(val request: LlmToolInteractiveRequestEntity) : LlmFunctionUpdateEvent
}
