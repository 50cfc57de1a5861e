/*
 * Pairs one stored LicenseInfoEntity with display data: a license section, an optional image, tool
 * id and subscription id. The companion is a plain EntityType, and no storage key is set, unlike
 * the durable info entity. Build one with new() inside a ChangeScope, then change section, image
 * or tool through the setters.
 */
package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId

class LicenseInfoViewEntity(override val eid: Int) : Entity {
  val info: LicenseInfoEntity by infoAttribute
  val section: JBLicenseSection by sectionAttribute
  /**
   * Typed Any?, so nothing checks what kind of image object is stored.
   */
  val image: Any? by imageAttribute
  val toolId: ToolId? by toolIdAttribute
  /**
   * No setter exists, so the subscription id can only be given when the entity is created.
   */
  val subscriptionId: SubscriptionId? by subscriptionIdAttribute

  context(_: ChangeScope)
  fun setSection(section: JBLicenseSection) {
    this[sectionAttribute] = section
  }

  context(_: ChangeScope)
  fun setToolId(toolId: ToolId?) {
    this[toolIdAttribute] = toolId
  }

  context(_: ChangeScope)
  fun setImage(image: Any?) {
    this[imageAttribute] = image
  }

  companion object : EntityType<LicenseInfoViewEntity>(LicenseInfoViewEntity::class, ::LicenseInfoViewEntity) {
    /**
     * Declared UNIQUE, so one LicenseInfoEntity should be referenced by no more than one view
     * entity.
     */
    private val infoAttribute = requiredRef<LicenseInfoEntity>("info", RefFlags.UNIQUE)
    private val sectionAttribute = requiredTransient<JBLicenseSection>("section")
    private val imageAttribute = optionalTransient<Any>("image")
    private val toolIdAttribute = optionalTransient<ToolId>("toolId")
    private val subscriptionIdAttribute = optionalTransient<SubscriptionId>("subscriptionId")

    context(_: ChangeScope)
    /**
     * subscriptionId comes before toolId here, while the attributes are declared in the other
     * order; named arguments keep the two nullable values from being swapped.
     */
    fun new(
      info: LicenseInfoEntity,
      section: JBLicenseSection,
      image: Any?,
      subscriptionId: SubscriptionId?,
      toolId: ToolId?,
    ): LicenseInfoViewEntity = new {
      it[infoAttribute] = info
      it[sectionAttribute] = section
      it[imageAttribute] = image
      it[subscriptionIdAttribute] = subscriptionId
      it[toolIdAttribute] = toolId
    }
  }
}
