/*
 * Stores database entities that pair a ToolInfoEntity with a localizable reason. They are created
 * inside a ChangeScope through new and found through their tool info reference, which is not
 * marked unique, so one tool info may have several of them.
 */
package com.jetbrains.toolbox.platform.tools.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.toolbox.api.localization.LocalizableString

class ToolLaunchRestrictionEntity(override val eid: Int) : Entity {
    companion object: EntityType<ToolLaunchRestrictionEntity>(ToolLaunchRestrictionEntity::class, ::ToolLaunchRestrictionEntity) {
        private val toolInfoAttr = requiredRef<ToolInfoEntity>("toolInfo", RefFlags.CASCADE_DELETE_BY)

        private val reasonAttr = requiredTransient<LocalizableString>("reason")

        context(_: ChangeScope)
        fun new(toolInfo: ToolInfoEntity, reason: LocalizableString): ToolLaunchRestrictionEntity {
            return new {
                it[toolInfoAttr] = toolInfo
                it[reasonAttr] = reason
            }
        }

        /**
         * Reverse lookup on the toolInfo reference; it needs no ChangeScope because it only reads.
         */
        fun findAllByToolInfo(toolInfo: ToolInfoEntity): Collection<ToolLaunchRestrictionEntity> {
            return toolInfoAttr.entities(toolInfo)
        }
    }

    private val toolInfo by toolInfoAttr

    private val reason by reasonAttr
}
