/*
 * Defines a database entity for a custom stdio server request with an optional title and working
 * directory, plus a required command, argument list and environment map. The companion's new,
 * called inside a ChangeScope, writes all five attributes in one block. The read-only properties
 * then read back through those same attribute descriptors. Identity rests on the entity id alone.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

class CustomStdioServerRequest: Entity {

  companion object : EntityType<CustomStdioServerRequest>(
    CustomStdioServerRequest::class,
    ::CustomStdioServerRequest
  ) {
    context(_: ChangeScope)
    /**
     * Title and workingDirectory may be null, but command, arguments and env must be supplied,
     * matching the required attributes below.
     */
    fun new(title: String?, workingDirectory: UserMcpConfigArgument?, command: String, arguments: List<UserArgumentRequest>, env: Map<String, UserArgumentRequest>): CustomStdioServerRequest {
      return new {
        it[titleAttr] = title
        it[workingDirectoryAttr] = workingDirectory
        it[commandAttr] = command
        it[argumentsAttr] = arguments
        it[envAttr] = env
      }
    }

    private val titleAttr = optionalTransient<String>("title")

    private val workingDirectoryAttr = optionalTransient<UserMcpConfigArgument>("workingDirectory")

    private val commandAttr = requiredTransient<String>("command")

    private val argumentsAttr = requiredTransient<List<UserArgumentRequest>>("arguments")

    private val envAttr = requiredTransient<Map<String, UserArgumentRequest>>("env")
  }

  override val eid: Int

  /**
   * Only wraps an existing entity id and writes nothing; property values are read from the
   * attributes on access.
   */
  internal constructor(eid: Int) {
    this.eid = eid
  }

  val title: String? by titleAttr

  val workingDirectory: UserMcpConfigArgument? by workingDirectoryAttr

  val command: String by commandAttr

  val arguments: List<UserArgumentRequest> by argumentsAttr

  val env: Map<String, UserArgumentRequest> by envAttr

  override fun toString(): String {
    return "CustomStdioServerRequest(eid=${eid})"
  }

  override fun hashCode(): Int {
    return eid.hashCode()
  }

  /**
   * Two instances are equal when their eids match, whatever their attribute values, which keeps
   * this consistent with hashCode.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is CustomStdioServerRequest) return false
    if (eid != other.eid) return false
    return true
  }
}
