/*
 * Translates tool search rules into agent DTOs, sends them through the build query service and
 * maps the returned descriptors back to local types. The installed and available searches differ
 * only in the service call, and the latest-available search reuses the available one.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.IntellijToolBuildQueryService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.BuildNumberRuleDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ProductCodeRuleDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSearchRuleDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UniversalIntellijToolBuildDescriptorDto
import com.jetbrains.toolbox.tools.BuildNumberRule
import com.jetbrains.toolbox.tools.IntellijToolBuildQuery
import com.jetbrains.toolbox.tools.ProductCodeRule
import com.jetbrains.toolbox.tools.ToolSearchRule
import com.jetbrains.toolbox.tools.UniversalIntellijToolBuildDescriptor

/**
 * The when has no else branch, so these two rule types are the only ToolSearchRule cases.
 */
internal fun ToolSearchRule.toDto(): ToolSearchRuleDto = when (this) {
  is BuildNumberRule -> BuildNumberRuleDto(pattern = pattern, componentIndex = componentIndex)
  is ProductCodeRule -> ProductCodeRuleDto(pattern = pattern)
}

/**
 * The agent's versionName becomes productVersion; the other fields copy across by name.
 */
internal fun UniversalIntellijToolBuildDescriptorDto.toUniversalIdeaToolBuildDescriptor() =
  UniversalIntellijToolBuildDescriptor(
    toolId = toolId,
    productCode = productCode,
    productVersion = versionName,
    buildNumber = buildNumber
  )

/** Finds IDE builds on an environment's agent: installed ones, and those its feed offers. */
class RemoteIntellijToolBuildQuery(private val service: IntellijToolBuildQueryService) : IntellijToolBuildQuery {
  // The rule set is sent as a list, in the set's iteration order.
  override suspend fun findInstalledTools(rules: Set<ToolSearchRule>): List<UniversalIntellijToolBuildDescriptor> =
    service.findInstalledBuilds(rules.map { it.toDto() }).map { it.toUniversalIdeaToolBuildDescriptor() }

  override suspend fun findAvailableTools(rules: Set<ToolSearchRule>): List<UniversalIntellijToolBuildDescriptor> =
    service.findBuilds(rules.map { it.toDto() }).map { it.toUniversalIdeaToolBuildDescriptor() }

  // Picks the greatest buildNumber by its natural ordering; if no builds match, the result is
  // null.
  override suspend fun findLatestAvailableTool(rules: Set<ToolSearchRule>): UniversalIntellijToolBuildDescriptor? =
    findAvailableTools(rules).maxByOrNull { it.buildNumber }
}
