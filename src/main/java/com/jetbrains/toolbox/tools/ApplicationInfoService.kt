package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.tools.ToolId
import org.koin.core.module.Module
import org.koin.core.qualifier.named

/**
 * A property shared by a group of tools (IDE-based, configurable by the organisation...).
 */
interface ApplicationTag

object IntelliJBasedOrJBProduct : ApplicationTag

object CanChangeInstallationOnDetected : ApplicationTag

/**
 * The tools that carry [tag]; modules register these with [tagApplications].
 */
data class TaggedApplication(val tag: ApplicationTag, val toolIds: List<ToolId>)

fun Module.tagApplications(tag: ApplicationTag, toolIds: List<ToolId>) {
  single(named("tag:${tag::class.qualifiedName}:${toolIds.joinToString()}")) { TaggedApplication(tag, toolIds) }
}

/**
 * Tells which tags a tool carries.
 */
interface ApplicationInfoService {
  fun hasTag(toolId: ToolId, tag: ApplicationTag): Boolean

  fun hasTags(toolId: ToolId, vararg tags: ApplicationTag): Boolean = tags.all { hasTag(toolId, it) }
}

class ApplicationInfoServiceImpl(taggedApplications: List<TaggedApplication>) : ApplicationInfoService {
  private val tags: Map<ToolId, Set<ApplicationTag>> = taggedApplications
    .flatMap { tagged -> tagged.toolIds.map { it to tagged.tag } }
    .groupBy({ it.first }, { it.second })
    .mapValues { it.value.toSet() }

  override fun hasTag(toolId: ToolId, tag: ApplicationTag): Boolean = tags[toolId]?.contains(tag) == true
}
