package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.hidden
import java.net.URI

/**
 * Selects available tools. [InSupersedenceChain] and its negation are answered by the facade
 * from the tools' known aliases; every other predicate tests one tool.
 */
sealed interface ToolPredicate {
  fun matches(tool: ToolWithVersions): Boolean

  data object All : ToolPredicate {
    override fun matches(tool: ToolWithVersions): Boolean = true
  }

  data class And(val predicates: List<FieldPredicate>) : ToolPredicate {
    init {
      require(predicates.isNotEmpty()) { "Predicates list cannot be empty" }
    }

    constructor(predicate: FieldPredicate, vararg predicates: FieldPredicate) : this(listOf(predicate) + predicates)

    override fun matches(tool: ToolWithVersions): Boolean = predicates.all { it.matches(tool) }
  }

  data class Not(val predicate: AtomicPredicate) : FieldPredicate {
    override fun matches(tool: ToolWithVersions): Boolean = !predicate.matches(tool)
  }

  data class ByToolId(val toolIds: Set<ToolId>) : AtomicPredicate {
    constructor(toolId: ToolId) : this(setOf(toolId))

    override fun matches(tool: ToolWithVersions): Boolean = tool.tool.toolId in toolIds
  }

  data class ByProductCode(val productCode: String) : AtomicPredicate {
    override fun matches(tool: ToolWithVersions): Boolean = tool.tool.intelliJProperties?.productCode?.code == productCode
  }

  data class ByToolName(val name: String) : AtomicPredicate {
    override fun matches(tool: ToolWithVersions): Boolean = tool.tool.name == name
  }

  data class ByVendor(val vendorName: String) : AtomicPredicate {
    override fun matches(tool: ToolWithVersions): Boolean = tool.tool.vendor?.name == vendorName
  }

  /**
   * The host of a tool link: the tool id or the product code, in any case, hyphens aside.
   */
  data class ByHost(val host: String) : AtomicPredicate {
    override fun matches(tool: ToolWithVersions): Boolean {
      val wanted = host.replace("-", "")
      return tool.tool.toolId.value.replace("-", "").equals(wanted, ignoreCase = true)
          || tool.tool.intelliJProperties?.productCode?.code.equals(wanted, ignoreCase = true)
    }
  }

  /**
   * A tool link whose host names the tool.
   */
  data class ByUri(val uri: URI) : AtomicPredicate {
    override fun matches(tool: ToolWithVersions): Boolean = uri.host != null && ByHost(uri.host).matches(tool)
  }

  data object Hidden : AtomicPredicate {
    override fun matches(tool: ToolWithVersions): Boolean = tool.tool.toolId.hidden
  }

  data object FreeForNonCommercial : AtomicPredicate {
    override fun matches(tool: ToolWithVersions): Boolean = tool.tool.freeForNonCommercialUse
  }

  /**
   * Tools that are, supersede or are superseded by any of [toolIds].
   */
  data class InSupersedenceChain(val toolIds: Set<ToolId>) : AtomicPredicate {
    override fun matches(tool: ToolWithVersions): Boolean = error("Answered from known aliases by the facade")
  }
}

/**
 * A predicate that may stand in [ToolPredicate.And].
 */
sealed interface FieldPredicate : ToolPredicate

/**
 * A single test; only these may be negated with [ToolPredicate.Not].
 */
sealed interface AtomicPredicate : FieldPredicate
