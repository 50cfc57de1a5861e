/*
 * Stores descriptive data for one tool installation: tool id, name, version, build number and an
 * optional icon and vendor. Each record is keyed by a unique ToolInstallationId. The companion's
 * new writes every attribute inside a change scope, findByChannel looks a record up by that id,
 * and update rewrites everything except the id. The isIdle extension at the end reports whether
 * any install or update request is found for the record.
 */
package com.jetbrains.toolbox.platform.tools.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.toolInstallRequest
import com.jetbrains.toolbox.platform.tools.entities.requests.toolUpdateRequest

class ToolInfoEntity(override val eid: Int) : Entity {
  companion object : EntityType<ToolInfoEntity>(ToolInfoEntity::class, ::ToolInfoEntity) {
    /**
     * Indexing.UNIQUE permits at most one record per installation id, which lets findByChannel
     * return a single entity or null.
     */
    private val toolInstallationIdAttr = requiredTransient<ToolInstallationId>(
      "toolInstallationId",
      Indexing.UNIQUE
    )

    private val toolIdAttr = requiredTransient<ToolId>("toolId")

    private val nameAttr = requiredTransient<String>("name")

    private val versionAttr = requiredTransient<String>("version")

    private val buildNumberAttr = requiredTransient<BuildNumber>("buildNumber")

    /**
     * Optional attributes accept null, so new and update can leave the icon or vendor unset or
     * clear it.
     */
    private val iconAttr = optionalTransient<Image.IdImage>("icon")

    private val vendorAttr = optionalTransient<String>("vendor")

    context(_: ChangeScope)
    fun new(
      toolInstallationId: ToolInstallationId,
      toolId: ToolId,
      name: String,
      version: String,
      buildNumber: BuildNumber,
      icon: Image.IdImage?,
      vendor: String?,
    ): ToolInfoEntity = new {
      it.set(toolInstallationIdAttr, toolInstallationId)
      it.set(toolIdAttr, toolId)
      it.set(nameAttr, name)
      it.set(versionAttr, version)
      it.set(buildNumberAttr, buildNumber)
      it.set(iconAttr, icon)
      it.set(vendorAttr, vendor)
    }

    /**
     * Looks up by installation id, not by any other attribute, and returns null when no record has
     * that id.
     */
    fun findByChannel(toolInstallationId: ToolInstallationId): ToolInfoEntity? {
      return entity(toolInstallationIdAttr, toolInstallationId)
    }
  }

  val toolInstallationId by toolInstallationIdAttr
  val toolId by toolIdAttr
  val name by nameAttr
  val version by versionAttr
  val buildNumber by buildNumberAttr
  val icon by iconAttr
  val vendor by vendorAttr

  /**
   * The installation id is not a parameter, so it stays fixed as the record's key; passing null
   * for icon or vendor clears the stored value.
   */
  context(_: ChangeScope)
  fun update(toolId: ToolId,
             name: String,
             version: String,
             buildNumber: BuildNumber,
             icon: Image.IdImage?,
             vendor: String?) {
    this@ToolInfoEntity[toolIdAttr] = toolId
    this@ToolInfoEntity[nameAttr] = name
    this@ToolInfoEntity[versionAttr] = version
    this@ToolInfoEntity[buildNumberAttr] = buildNumber
    this@ToolInfoEntity[iconAttr] = icon
    this@ToolInfoEntity[vendorAttr] = vendor
  }
}

/**
 * True only when both toolUpdateRequest() and toolInstallRequest() return null for this record.
 */
val ToolInfoEntity.isIdle
  get() = toolUpdateRequest() == null && toolInstallRequest() == null
