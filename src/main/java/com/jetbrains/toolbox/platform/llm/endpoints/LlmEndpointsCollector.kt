/*
 * On construction, launches a coroutine in the given scope that creates database entities inside
 * one change block. First comes a tool group entity, then, for each supplied function, an info
 * entity linked to that group and a function entity. Finally the loaded count is logged.
 */
package com.jetbrains.toolbox.platform.llm.endpoints

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionInfoEntity
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmToolEntity
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunction
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class LlmEndpointsCollector(private val functions: List<LlmFunction>, scope: CoroutineScope) {
  init {
    // The constructor returns before any entity exists, so entities appear only after this
    // coroutine runs.
    scope.launch {
      change {
        createFunctionsEntities()
      }
    }
  }

  /**
   * The ChangeScope context parameter means this can only be called inside a change block.
   */
  context(_: ChangeScope)
  private fun createFunctionsEntities() {
    val group = LlmToolEntity.new("Toolbox", "Toolbox AI functions")
    functions.forEach { func ->
      val id = "${group.name}_${func.name}"
      val presentation = LlmFunctionInfoEntity.new(group, func.name, func.description)
      LlmFunctionEntity.new(id, func, presentation)
    }
    Logger.info { "Loaded ${functions.size} LLM functions for group ${group.name}" }
  }
}
