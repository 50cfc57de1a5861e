package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.feed.Tool
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ToolPatch
import com.jetbrains.toolbox.tools.model.toToolsType

/**
 * Only a Min version constrains: it is valid when its value does not exceed knownVersion. Any
 * other variant is always valid.
 */
internal fun isVersionValid(version: AvailableToolsVersion, knownVersion: Long): Boolean =
    version !is AvailableToolsVersion.Min || version.value <= knownVersion

/** The ids of the tools this one supersedes or is superseded by, itself included. */
internal fun ToolId.knownAliases(availableTools: AvailableTools): Set<ToolId> = knownAliases(this, availableTools)

// Transitively collects the ids of tools that supersede or are superseded by the given tool.
private fun knownAliases(
    toolId: ToolId,
    availableTools: AvailableTools,
    accumulator: Set<ToolId> = setOf(toolId),
): Set<ToolId> {
    // One expansion pass: keeps every id found so far, adds the ids each one supersedes, and adds
    // the ids of tools that supersede it.
    val tmp: Set<ToolId> = buildSet {
        for (value in accumulator) {
            add(value)
            availableTools.tools[value]?.tool?.supersedes?.forEach {
                add(it.toolId)
            }
            availableTools.tools.values.forEach {
                if (it.tool.supersedes.any { it.toolId == value }) {
                    add(it.tool.toolId)
                }
            }
        }
    }
    // Repeat until a pass adds nothing. Example: A supersedes B and C supersedes A. From {A} one
    // pass gives {A, B, C}, and the next pass gives the same set, so it stops.
    return if (tmp == accumulator) {
        tmp
    } else knownAliases(toolId, availableTools, tmp)
}

fun Tool.toToolsType(): AvailableTool {
    return AvailableTool(
        toolId = toolId,
        name = name,
        supersedes = supersedes.map { it.toToolsType() },
        vendor = vendor?.toToolsType(),
        description = description,
        orderValue = orderValue,
        launched = launched,
        homeUrl = homeUrl,
        activation = activation?.toToolsType(),
        languages = languages.map { it.toToolsType() },
        licenseAgreement = licenseAgreement,
        freeForNonCommercialUse = freeForNonCommercialUse,
        productOverview = productOverview?.toToolsType(),
        intelliJProperties = intelliJProperties,
        uninstall = uninstall,
        deprecated = deprecated
    )
}

/**
 * The shortest chain of patches that leads from [fromBuild] to [toBuild] (patches indexed by the
 * build they start from); null when none does.
 */
internal fun findPatchSequence(fromBuild: BuildNumber, toBuild: BuildNumber, patches: Map<BuildNumber, List<ToolPatch>>): List<ToolPatch>? {
    val chains = ArrayDeque(listOf(fromBuild to emptyList<ToolPatch>()))
    val visited = mutableSetOf(fromBuild)
    while (chains.isNotEmpty()) {
        val (build, chain) = chains.removeFirst()
        if (build == toBuild) return chain.ifEmpty { null }
        patches[build].orEmpty().filter { visited.add(it.buildNumberTo) }.forEach { chains.addLast(it.buildNumberTo to chain + it) }
    }
    return null
}
