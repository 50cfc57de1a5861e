package com.jetbrains.toolbox.ai.chat.ui.widgets

import com.jetbrains.toolbox.ai.chat.message.FunctionResponseEvent

/**
 * Used to support multiple function calls in one LLM output
 */
data class FunctionCallInfo(
    val functionName: String,
    /**
     * Functions may have sense only in a certain group.
     */
    val group: String?,
    val completed: Boolean,
    val state: FunctionResponseEvent,
)
