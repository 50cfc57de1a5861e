package com.jetbrains.toolbox.feature.mcp.station.comms.server

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.station.comms.services.IdeConnection

/** An IDE connected to the program's station server, listed among the MCP clients while it stays connected. */
class IntellijTransientClientApplication(override val eid: EID) : Entity {
  val ideConnection: IdeConnection? by ideConnectionAttr

  companion object : EntityType<IntellijTransientClientApplication>(
    IntellijTransientClientApplication::class, ::IntellijTransientClientApplication,
  ) {
    private val ideConnectionAttr = optionalTransient<IdeConnection>("ideConnection")

    /** Makes the entities match [connections]: one per connected IDE. */
    context(_: ChangeScope)
    fun sync(connections: List<IdeConnection>) {
      val existing = all()
      val known = existing.mapNotNull { it.ideConnection }.toSet()
      existing.filter { it.ideConnection !in connections }.forEach { it.delete() }
      connections.filter { it !in known }.forEach { connection -> new { it[ideConnectionAttr] = connection } }
    }
  }
}
