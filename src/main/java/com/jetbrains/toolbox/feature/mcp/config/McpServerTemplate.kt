/*
 * Stores MCP server templates as rhizomedb entities with three required transient attributes, the
 * template id being uniquely indexed. The companion object creates an entity from a raw string id
 * inside a ChangeScope, and finds one by id through that unique index.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.toolbox.feature.mcp.dxt.DxtServerId

/**
 * MCP server template entity, identified by a unique template id.
 */
class McpServerTemplate(override val eid: Int) : Entity {
  val templateId: DxtServerId by templateIdAttr
  val info: McpServerTemplateInfo by infoAttr
  val config: McpServerTemplateConfig by configAttr

  companion object : EntityType<McpServerTemplate>(McpServerTemplate::class, ::McpServerTemplate) {
    private val templateIdAttr = requiredTransient<DxtServerId>("templateId", Indexing.UNIQUE)
    private val infoAttr = requiredTransient<McpServerTemplateInfo>("info")
    private val configAttr = requiredTransient<McpServerTemplateConfig>("config")

    context(_: ChangeScope)
    fun new(id: String, info: McpServerTemplateInfo, config: McpServerTemplateConfig): McpServerTemplate {
      return new {
        it[templateIdAttr] = DxtServerId(id)
        it[infoAttr] = info
        it[configAttr] = config
      }
    }

    /**
     * Returns null when no entity holds this id; the UNIQUE index on templateIdAttr means at most
     * one can match.
     */
    fun mcpServerTemplate(serverTemplateId: DxtServerId): McpServerTemplate? {
      return templateIdAttr.entity(serverTemplateId)
    }
  }
}
