package com.jetbrains.toolbox.platform.llm.endpoints.functions

/** A piece of what a function call returns to the model. */
sealed interface FunctionResultContent {
  data class Text(val text: String) : FunctionResultContent
}
