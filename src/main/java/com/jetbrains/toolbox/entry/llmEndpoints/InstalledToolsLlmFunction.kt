/*
 * Lets a language model ask which tools are installed. The call reads the tool manager's current
 * model once and replies with a single line of text.
 */
package com.jetbrains.toolbox.entry.llmEndpoints

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.llm.endpoints.functions.FunctionInputParams
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunction
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionCallProcess
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.displayNameWithoutVersion
import kotlinx.serialization.json.JsonObject

class InstalledToolsLlmFunction(
    val toolManager: ToolManager
) : LlmFunction {
    override val name: String = "installed_tools"
    override val description: String = "Returns list of installed tools (IDEs) with their versions"
    override val params: FunctionInputParams = FunctionInputParams.NO_PARAMS

    override suspend fun call(paramsJSON: JsonObject): LlmFunctionCallProcess {
        // Each state whose tool is installed gives its display name without version, a space and
        // its version name. Other states are dropped, so two installed tools give "A 1.0, B 2.0".
        val installed = toolManager.model.value.values.mapNotNull { state ->
            (state.tool as? InstalledTool)?.let { "${state.channel.displayNameWithoutVersion(it)} ${it.versionName}" }
        }
        // With nothing installed the reply is a fixed sentence, never an empty string.
        val text = if (installed.isEmpty()) "No tools installed" else installed.joinToString(", ")
        return LlmFunctionCallProcess.textResponse(text)
    }
}
