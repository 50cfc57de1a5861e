/*
 * Keeps a durable database entity that records, for a page, the id of its selected tab, with both
 * values required on every entity.
 */
package com.jetbrains.toolbox.ui.layout

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.toolbox.ui.layout.models.PageId
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

class PageTabSelectionEntity(override val eid: EID) : Entity {
    private val pageId: PageId by pageIdAttr
    private val selectedTabId: String by selectedTabIdAttr

    companion object : DurableEntityType<PageTabSelectionEntity>(PageTabSelectionEntity::class, ::PageTabSelectionEntity) {
        /**
         * Indexed as unique, so no two selection entities can hold the same page id.
         */
        private val pageIdAttr = requiredValue("pageId", PageId.serializer(), Indexing.UNIQUE)
        /**
         * Tab ids are stored as plain strings.
         */
        private val selectedTabIdAttr = requiredValue("selectedTabId", String.serializer())
    }
}
