/*
 * A database entity for an MCP host, which may be tied to a project. Its presentation is stored as
 * a serialized value. Creating a host and changing its presentation both need a ChangeScope.
 */
package com.jetbrains.toolbox.feature.mcp.host

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.tools.model.ProjectId

class McpHost(override val eid: Int) : Entity {

  companion object : EntityType<McpHost>(McpHost::class, ::McpHost) {
    /**
     * Declared as transient with no serializer, unlike presentation, which is given one.
     */
    private val projectIdAttr: Attributes<McpHost>.Optional<ProjectId> = optionalTransient("projectId")
    private val presentationAttr: Attributes<McpHost>.Optional<McpHostPresentation> =
      optionalValue("presentation", McpHostPresentation.serializer())

    context(_: ChangeScope)
    /**
     * Passing null stores a host with no project, and projectId then reads back as null.
     */
    fun new(projectId: ProjectId?): McpHost = new {
      it[projectIdAttr] = projectId
    }
  }

  val projectId: ProjectId? by projectIdAttr

  val presentation: McpHostPresentation? by presentationAttr

  context(_: ChangeScope)
  /**
   * Replaces any earlier presentation. There is no way here to clear it back to null.
   */
  fun setPresentation(presentation: McpHostPresentation) {
    this[presentationAttr] = presentation
  }
}
