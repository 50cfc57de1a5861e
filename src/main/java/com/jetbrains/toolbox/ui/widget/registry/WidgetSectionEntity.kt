/*
 * Stores each widget section's metadata as a database entity whose attributes are declared in the
 * companion object and read through delegated properties. Sections are created by register, and
 * updateHasContent changes one later; both need a ChangeScope context. Lookups go through the
 * unique sectionId index, so forId and titleFor work from a bare SectionId.
 */
package com.jetbrains.toolbox.ui.widget.registry

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.model.WidgetTabPresentation
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionOrder
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRenderer

/** Metadata for a widget section, keyed by its unique [sectionId]. */
public class WidgetSectionEntity(override val eid: EID) : Entity {

  public val sectionId: SectionId by sectionIdAttr

  public val tabPresentation: WidgetTabPresentation by tabPresentationAttr

  public val renderer: WidgetSectionRenderer by rendererAttr

  public val order: WidgetSectionOrder by orderAttr

  /** Whether the section currently has something to show. */
  public val hasContent: Boolean by hasContentAttr

  /**
   * The ChangeScope context parameter means this write can only run inside a database change.
   */
  context(_: ChangeScope)
  public fun updateHasContent(hasContent: Boolean) {
    this[hasContentAttr] = hasContent
  }

  public companion object : EntityType<WidgetSectionEntity>(::WidgetSectionEntity) {

    /**
     * Unique indexing on sectionId is what lets forId find an entity from the id value alone.
     */
    private val sectionIdAttr = requiredTransient<SectionId>("sectionId", Indexing.UNIQUE)
    private val tabPresentationAttr = requiredTransient<WidgetTabPresentation>("tabPresentation")
    private val rendererAttr = requiredTransient<WidgetSectionRenderer>("renderer")
    private val orderAttr = requiredTransient<WidgetSectionOrder>("order")
    /**
     * The default block supplies true for hasContent when no value is given.
     */
    private val hasContentAttr = requiredTransient<Boolean>("hasContent") { true }

    /**
     * Callers that pass only the first three arguments get order Last and hasContent true.
     */
    context(_: ChangeScope)
    fun register(sectionId: SectionId,
                 tabPresentation: WidgetTabPresentation,
                 renderer: WidgetSectionRenderer,
                 order: WidgetSectionOrder = WidgetSectionOrder.Last,
                 hasContent: Boolean = true): WidgetSectionEntity {
      return new {
        it[sectionIdAttr] = sectionId
        it[tabPresentationAttr] = tabPresentation
        it[rendererAttr] = renderer
        it[orderAttr] = order
        it[hasContentAttr] = hasContent
      }
    }

    fun forId(sectionId: SectionId): WidgetSectionEntity? {
      // Yields null when no entity holds this sectionId.
      return entities(sectionIdAttr, sectionId).firstOrNull()
    }

    /**
     * Null propagates, so an unregistered sectionId gives a null title rather than an exception.
     */
    fun titleFor(sectionId: SectionId): LocalizableString? = forId(sectionId)?.tabPresentation?.title
  }
}
