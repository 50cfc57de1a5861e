/*
 * Exposes the installable tool list to an LLM as a function that takes no parameters and replies
 * with plain text. Each call reads the facade's current tools, queries them with ToolPredicate.All
 * and joins the tool names with ", " into a text response.
 */
package com.jetbrains.toolbox.entry.llmEndpoints

import com.jetbrains.toolbox.platform.llm.endpoints.functions.FunctionInputParams
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunction
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionCallProcess
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolsInfoOrNull
import kotlinx.serialization.json.JsonObject

class AvailableToolsLlmFunction(
    val availableToolsFacade: AvailableToolsFacade
) : LlmFunction {
    override val name: String = "available_tools"
    override val description: String = "Returns list of tools (IDEs) available for installation"
    override val params: FunctionInputParams = FunctionInputParams.NO_PARAMS

    override suspend fun call(paramsJSON: JsonObject): LlmFunctionCallProcess {
        val tools = availableToolsFacade.tools
        val availableTools = tools.queryToolsInfoOrNull(ToolPredicate.All)
        // A null query result gives the fixed fallback text, but an empty list joins to an empty
        // string.
        val text = availableTools?.joinToString(", ") { it.name } ?: "No tools found"

        return LlmFunctionCallProcess.textResponse(text)
    }
}
