/*
 * Records one pending update request per tool in the entity database. The three public factories
 * must run inside a change scope, and all of them go through request. That method creates a
 * cancellable progress entity and starts the status at IN_PROGRESS. The factories differ only in
 * kind and in whether a version name is stored. Lookup goes the other way, from a tool's info to
 * its request, through the unique toolInfo reference.
 */
package com.jetbrains.toolbox.platform.tools.entities.requests

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolProgressEntity

/**
 * A request to update a tool: to the offered update, to a skipped version, or back to the
 * previous one ([targetVersionName] names the version for the last two).
 */
class ToolUpdateRequestEntity(override val eid: EID) : Entity {
    /**
     * UPDATE is stored with a null version name. INSTALL_SKIPPED and DOWNGRADE are only created
     * through factories that require one.
     */
    enum class Kind { UPDATE, INSTALL_SKIPPED, DOWNGRADE }

    enum class UpdateStatus { IN_PROGRESS, PENDING_RESTART }

    val toolInfo: ToolInfoEntity by toolInfoAttr
    val progress: ToolProgressEntity by progressAttr
    val kind: Kind by kindAttr
    val targetVersionName: String? by targetVersionNameAttr
    val updateStatus: UpdateStatus by updateStatusAttr

    companion object : EntityType<ToolUpdateRequestEntity>(ToolUpdateRequestEntity::class, ::ToolUpdateRequestEntity) {
        /**
         * UNIQUE allows at most one request per tool info, which is what lets findByToolInfo
         * return a single entity or null.
         */
        private val toolInfoAttr: Required<ToolInfoEntity> = requiredRef("toolInfo", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        /**
         * Each request gets its own progress entity, newly made in request.
         */
        private val progressAttr: Required<ToolProgressEntity> = requiredRef("progress", RefFlags.CASCADE_DELETE)
        private val kindAttr: Required<Kind> = requiredTransient("kind")
        private val targetVersionNameAttr = optionalTransient<String>("targetVersionName")
        private val updateStatusAttr: Required<UpdateStatus> = requiredTransient("updateStatus")

        context(_: ChangeScope)
        /**
         * Every kind, downgrades included, gets a cancellable progress titled "Updating…" and
         * starts in IN_PROGRESS.
         */
        private fun request(toolInfo: ToolInfoEntity, kind: Kind, versionName: String?): ToolUpdateRequestEntity = new {
            it[toolInfoAttr] = toolInfo
            it[progressAttr] = ToolProgressEntity.new(trl("Updating…"), isCancellable = true)
            it[kindAttr] = kind
            it[targetVersionNameAttr] = versionName
            it[updateStatusAttr] = UpdateStatus.IN_PROGRESS
        }

        context(_: ChangeScope)
        fun requestUpdate(toolInfo: ToolInfoEntity): ToolUpdateRequestEntity = request(toolInfo, Kind.UPDATE, null)

        /**
         * Context parameters compile to a leading parameter, so this overload would have the same
         * JVM signature as the one above without its own JVM name.
         */
        @JvmName("requestUpdateIn")
        fun requestUpdate(scope: ChangeScope, toolInfo: ToolInfoEntity): ToolUpdateRequestEntity = with(scope) { requestUpdate(toolInfo) }

        context(_: ChangeScope)
        fun requestInstallSkipped(toolInfo: ToolInfoEntity, versionName: String): ToolUpdateRequestEntity =
            request(toolInfo, Kind.INSTALL_SKIPPED, versionName)

        context(_: ChangeScope)
        fun requestDowngrade(toolInfo: ToolInfoEntity, versionName: String): ToolUpdateRequestEntity =
            request(toolInfo, Kind.DOWNGRADE, versionName)

        /**
         * Null when the tool has no request.
         */
        fun findByToolInfo(toolInfo: ToolInfoEntity): ToolUpdateRequestEntity? = toolInfoAttr.entity(toolInfo)
    }
}

/** The tool's pending update request, if any. */
fun ToolInfoEntity.toolUpdateRequest(): ToolUpdateRequestEntity? = ToolUpdateRequestEntity.findByToolInfo(this)
