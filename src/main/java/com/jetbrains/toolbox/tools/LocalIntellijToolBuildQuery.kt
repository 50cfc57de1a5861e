/*
 * Turns installed and downloadable tool builds into UniversalIntellijToolBuildDescriptor values
 * and filters them by a set of ToolSearchRule. Installed tools come from the current ToolManager
 * model snapshot and are matched in memory, with the rules, input and result logged. Available
 * builds are filtered by the AvailableToolsFacade query built from the same rules, then converted.
 * Builds without IntelliJ product data are dropped in both paths.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildsOrNull
import org.tinylog.kotlin.Logger

class LocalIntellijToolBuildQuery(
  private val availableTools: AvailableToolsFacade,
  private val toolManager: ToolManager,
  ) : IntellijToolBuildQuery {
  private fun find(
    input: List<UniversalIntellijToolBuildDescriptor>,
    rules: Set<ToolSearchRule>,
  ): List<UniversalIntellijToolBuildDescriptor> {
    // A descriptor is kept only if every rule matches it, so an empty rule set keeps all of the
    // input.
    return input.filter {
      rules.all { rule -> rule.match(it) }
    }
  }

  private fun toUniversalIdeaToolBuildDescriptor(toolBuild: ToolBuild): UniversalIntellijToolBuildDescriptor? {
    // Yields null for tools without intelliJProperties, which the mapNotNull callers then skip.
    return toolBuild.tool.intelliJProperties?.let {
      UniversalIntellijToolBuildDescriptor(
        toolId = toolBuild.tool.toolId,
        productCode = it.productCode.code,
        productVersion = toolBuild.version.name,
        buildNumber = toolBuild.build.id,
      )
    }
  }

  private fun toUniversalIdeaToolBuildDescriptor(installedTool: InstalledTool): UniversalIntellijToolBuildDescriptor? {
    val value = installedTool.intellijExtension

    // Null when the installed tool has no intellij extension or that extension has no product
    // code.
    return value?.productCode?.let {
      UniversalIntellijToolBuildDescriptor(
        toolId = installedTool.toolId,
        productCode = it.code,
        productVersion = installedTool.versionName,
        buildNumber = installedTool.buildNumber,
      )
    }
  }

  override suspend fun findInstalledTools(rules: Set<ToolSearchRule>): List<UniversalIntellijToolBuildDescriptor> {
    // Only model entries whose tool is an InstalledTool are considered.
    val input = toolManager.model.value.values.map { it.tool }.filterIsInstance<InstalledTool>().mapNotNull {
      toUniversalIdeaToolBuildDescriptor(it)
    }
    val result = find(input, rules)

    Logger.info(
      """Requested installed tools query
        rules: ${rules.joinToString(", ") { rule -> rule.toPrettyString() }}
        input: ${input.joinToString(", ") { "${it.productCode}-${it.buildNumber}" }}
        result: ${result.joinToString(", ") { "${it.productCode}-${it.buildNumber}" }}
      """.trimIndent()
    )

    return result
  }

  override suspend fun findAvailableTools(rules: Set<ToolSearchRule>): List<UniversalIntellijToolBuildDescriptor> {
    // A null query result becomes an empty list, the same outcome as no match.
    return availableTools.builds.queryBuildsOrNull(BuildPredicate.bySearchRules(rules.toList()))?.mapNotNull {
      toUniversalIdeaToolBuildDescriptor(it)
    } ?: emptyList()
  }

  override suspend fun findLatestAvailableTool(rules: Set<ToolSearchRule>): UniversalIntellijToolBuildDescriptor? {
    // Picks the descriptor with the greatest buildNumber by that type's own ordering, or null when
    // nothing matches.
    return findAvailableTools(rules).maxByOrNull { it.buildNumber }
  }
}
