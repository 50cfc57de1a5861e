/*
 * Records which provider id and environment id strings belong to one installed tool, and finds
 * that record again from the tool. The reference to the tool is unique, so each tool has at most
 * one such record.
 */
package com.jetbrains.toolbox.platform.tools.entities

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity

class RemoteToolInfoEntity(override val eid: Int) : Entity {

  val installedTool by installedToolAttr
  val providerId by providerIdAttr
  val environmentId by environmentIdAttr

  companion object : EntityType<RemoteToolInfoEntity>(RemoteToolInfoEntity::class,
      ::RemoteToolInfoEntity) {

    /**
     * UNIQUE allows at most one record per tool, and CASCADE_DELETE_BY deletes this record along
     * with the tool it points to.
     */
    private val installedToolAttr = requiredRef<InstalledToolEntity>("installedTool", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    private val providerIdAttr = requiredTransient<String>("providerId")
    private val environmentIdAttr = requiredTransient<String>("environmentId")

    /**
     * Returns null when no record points at the given tool.
     */
    fun findByInstalledTool(installedTool: InstalledToolEntity): RemoteToolInfoEntity? {
      return entity(installedToolAttr, installedTool)
    }
  }
}
