package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.BuildNumberRuleDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ProductCodeRuleDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSearchRuleDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UniversalIntellijToolBuildDescriptorDto
import com.jetbrains.toolbox.tools.BuildNumberRule
import com.jetbrains.toolbox.tools.ProductCodeRule
import com.jetbrains.toolbox.tools.ToolSearchRule
import com.jetbrains.toolbox.tools.UniversalIntellijToolBuildDescriptor

/**
 * This when has no else branch, so adding a ToolSearchRule subtype fails to compile until it gets
 * a mapping here.
 */
internal fun ToolSearchRule.toDto(): ToolSearchRuleDto = when (this) {
  is BuildNumberRule -> BuildNumberRuleDto(pattern = pattern, componentIndex = componentIndex)
  is ProductCodeRule -> ProductCodeRuleDto(pattern = pattern)
}

/**
 * The DTO field versionName becomes productVersion; the other fields keep their names.
 */
internal fun UniversalIntellijToolBuildDescriptorDto.toUniversalIdeaToolBuildDescriptor() =
  UniversalIntellijToolBuildDescriptor(
    toolId = toolId,
    productCode = productCode,
    productVersion = versionName,
    buildNumber = buildNumber
  )
