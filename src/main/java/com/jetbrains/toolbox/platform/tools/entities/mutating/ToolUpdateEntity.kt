/*
 * Stores the update data for one installed tool as a database entity tied to a ToolInfoEntity. The
 * companion declares the attributes, creates entities through new and finds them with
 * findByToolInfo. The instance properties read those same attributes back. Creating and updating
 * both need a ChangeScope, so they run only inside a database change, while reads need none. The
 * toolUpdate extension at the end is the lookup used from the tool info's side.
 */
package com.jetbrains.toolbox.platform.tools.entities.mutating

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolInstallationId

/**
 * Represents tool update data.
 */
class ToolUpdateEntity(override val eid: Int) : Entity {

    companion object : EntityType<ToolUpdateEntity>(ToolUpdateEntity::class, ::ToolUpdateEntity) {

        /**
         * UNIQUE lets no two update entities share a tool info, which is what allows
         * findByToolInfo to return a single entity rather than a list.
         */
        private val toolInfoAttr = requiredRef<ToolInfoEntity>("toolInfo", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)

        private val updateInfoAttr = requiredTransient<UpdateInfo>("updateInfo")
        private val whatsNewAttr = optionalTransient<WhatsNewInfo>("whatsNew")
        private val updateStatusAttr = requiredTransient<UpdateStatus>("updateStatus")
        private val failureReasonTooltipAttr = optionalTransient<String>("failureReasonTooltip")

        context(_: ChangeScope)
        fun new(
            toolInfo: ToolInfoEntity,
            updateInfo: UpdateInfo,
            whatsNew: WhatsNewInfo?,
            updateStatus: UpdateStatus,
            failureReasonTooltip: String?
        ): ToolUpdateEntity = new {
            // All five attributes are set in one creation block; whatsNew and failureReasonTooltip
            // may be null because their attributes are optional.
            it[toolInfoAttr] = toolInfo
            it[updateInfoAttr] = updateInfo
            it[whatsNewAttr] = whatsNew
            it[updateStatusAttr] = updateStatus
            it[failureReasonTooltipAttr] = failureReasonTooltip
        }

        /**
         * Returns null when no update entity references the given tool info.
         */
        fun findByToolInfo(toolInfo: ToolInfoEntity): ToolUpdateEntity? {
            return entity(toolInfoAttr, toolInfo)
        }
    }

    val toolInfo: ToolInfoEntity by toolInfoAttr

    val updateInfo: UpdateInfo by updateInfoAttr

    val whatsNew: WhatsNewInfo? by whatsNewAttr

    val updateStatus: UpdateStatus by updateStatusAttr

    val failureReasonTooltip: String? by failureReasonTooltipAttr

    /**
     * Replaces every attribute except toolInfo, so the entity stays bound to the same tool;
     * passing null clears whatsNew or the tooltip.
     */
    context(_: ChangeScope)
    fun update(
        updateInfo: UpdateInfo,
        whatsNew: WhatsNewInfo?,
        updateStatus: UpdateStatus,
        failureReasonTooltip: String?
    ) {
        this[updateInfoAttr] = updateInfo
        this[whatsNewAttr] = whatsNew
        this[updateStatusAttr] = updateStatus
        this[failureReasonTooltipAttr] = failureReasonTooltip
    }

    data class UpdateInfo(
        val isReadyToApply: Boolean,
        val versionName: String,
        val buildNumber: BuildNumber,
    )

    data class WhatsNewInfo(
        val toolId: ToolId,
        val toolName: String,
        val toolInstallationId: ToolInstallationId,
    )

    /**
     * Postponed and OK carry no data, while Error carries an id and a localizable description,
     * with DirectoryNotWritable as a ready-made instance.
     */
    sealed class UpdateStatus {
        data object Postponed : UpdateStatus()

        data object OK : UpdateStatus()

        data class Error(
            val id: String,
            val description: LocalizableString,
        ) : UpdateStatus() {
            companion object {
                val DirectoryNotWritable = Error(
                    id = "directoryNotWritable",
                    description = trl("Directory is not writable")
                )
            }
        }
    }
}

/**
 * Returns this tool info's update entity, or null if none was created.
 */
fun ToolInfoEntity.toolUpdate(): ToolUpdateEntity? = ToolUpdateEntity.findByToolInfo(this)
