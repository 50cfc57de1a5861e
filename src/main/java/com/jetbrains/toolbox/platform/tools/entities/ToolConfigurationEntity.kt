/*
 * Keeps three configuration flags for one installed tool as a database entity, keyed by a unique
 * reference to that tool. The companion's new creates the record inside a change scope, and
 * findByInstalledTool reads it back. Instance update then rewrites the flags on the existing
 * record, so new is called once per tool and update after that.
 */
package com.jetbrains.toolbox.platform.tools.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set

/**
 * Configuration state of an [InstalledToolEntity].
 */
class ToolConfigurationEntity(override val eid: Int) : Entity {

  companion object : EntityType<ToolConfigurationEntity>(ToolConfigurationEntity::class, ::ToolConfigurationEntity) {
    /**
     * UNIQUE lets the lookup by tool yield at most one configuration, and CASCADE_DELETE_BY
     * removes the configuration when its tool is deleted.
     */
    private val installedToolAttr = requiredRef<InstalledToolEntity>("installedTool", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    private val isBeingConfiguredAttr = requiredTransient<Boolean>("isBeingConfigured")
    private val needsConfigurationAttr = requiredTransient<Boolean>("needsConfiguration")
    private val isManagedAttr = requiredTransient<Boolean>("isManaged")

    /**
     * Needs a ChangeScope in context because it writes to the database; all four attributes are
     * required and set together.
     */
    context(_: ChangeScope)
    fun new(installedTool: InstalledToolEntity,
            isBeingConfigured: Boolean,
            needsConfiguration: Boolean,
            isManaged: Boolean,
    ): ToolConfigurationEntity {
      return new {
        it.set(installedToolAttr, installedTool)
        it.set(isBeingConfiguredAttr, isBeingConfigured)
        it.set(needsConfigurationAttr, needsConfiguration)
        it.set(isManagedAttr, isManaged)
      }
    }

    /**
     * Returns null when the tool has no configuration record yet.
     */
    fun findByInstalledTool(installedTool: InstalledToolEntity): ToolConfigurationEntity? {
      return entity(installedToolAttr, installedTool)
    }
  }

  val installedTool by installedToolAttr
  val isBeingConfigured by isBeingConfiguredAttr
  val needsConfiguration by needsConfigurationAttr
  val isManaged by isManagedAttr

  /**
   * Overwrites all three flags at once, so a caller changing one flag must pass the current values
   * of the other two.
   */
  context(_: ChangeScope)
  fun update(isBeingConfigured: Boolean,
             needsConfiguration: Boolean,
             isManaged: Boolean) {
    this@ToolConfigurationEntity[isBeingConfiguredAttr] = isBeingConfigured
    this@ToolConfigurationEntity[needsConfigurationAttr] = needsConfiguration
    this@ToolConfigurationEntity[isManagedAttr] = isManaged
  }
}
