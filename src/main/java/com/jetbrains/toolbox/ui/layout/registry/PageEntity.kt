package com.jetbrains.toolbox.ui.layout.registry

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.toolbox.ui.layout.models.PageId
import com.jetbrains.toolbox.ui.layout.spec.PageContent
import com.jetbrains.toolbox.ui.layout.spec.PageSpec
import com.jetbrains.toolbox.ui.layout.spec.PageTitleBarSpec
import com.jetbrains.toolbox.ui.layout.spec.SidebarItemSpec

/**
 * RhizomeDb entity holding the parts of a registered [PageSpec].
 *
 * All attributes are transient:
 *  - `pageIdAttr`   — required, unique. The page's [PageId].
 *  - `titleBarAttr` — required. The [PageTitleBarSpec].
 *  - `contentAttr`  — required. The [PageContent].
 *  - `sidebarAttr`  — optional. The [SidebarItemSpec], set only when the spec has one.
 */
class PageEntity(override val eid: Int) : Entity {
  /**
   * Reading this requires the attribute to be set, which register() always does.
   */
  val pageId: PageId by pageIdAttr
  val titleBar: PageTitleBarSpec by titleBarAttr
  val content: PageContent by contentAttr
  /**
   * Null when the page was registered without a sidebar item.
   */
  val sidebar: SidebarItemSpec? by sidebarAttr

  companion object : EntityType<PageEntity>(PageEntity::class, ::PageEntity) {
    /**
     * Unique index: each PageId maps to at most one page entity.
     */
    private val pageIdAttr = requiredTransient<PageId>("pageId", Indexing.UNIQUE)
    private val titleBarAttr = requiredTransient<PageTitleBarSpec>("titleBar")
    private val contentAttr = requiredTransient<PageContent>("content")
    private val sidebarAttr = optionalTransient<SidebarItemSpec>("sidebar")

    /**
     * Must be called inside a ChangeScope, i.e. within a database change.
     */
    context(_: ChangeScope)
    fun register(spec: PageSpec): PageEntity = new { builder ->
      builder.set(pageIdAttr, spec.id)
      builder.set(titleBarAttr, spec.titleBar)
      builder.set(contentAttr, spec.content)
      // Left unset when the spec has no sidebar, so the optional attribute reads as null.
      spec.sidebar?.let { builder.set(sidebarAttr, it) }
    }
  }
}
