/*
 * Marks an installed tool for a restart and holds any error the restart runs into. new sets only
 * the tool reference, so error stays null until setError stores one of the predefined Error
 * values. findByInstalledTool returns the pending request for a tool, or null if it has none.
 */
package com.jetbrains.toolbox.platform.tools.entities.requests

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity

class ToolRestartRequestEntity(override val eid: EID) : Entity {

    companion object : EntityType<ToolRestartRequestEntity>(ToolRestartRequestEntity::class, ::ToolRestartRequestEntity) {

        /**
         * UNIQUE keeps at most one restart request per installed tool, which is why the lookup
         * yields one entity or null. CASCADE_DELETE_BY drops the request together with the tool.
         */
        private val installedToolAttr =
            requiredRef<InstalledToolEntity>("installedTool", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        private val errorAttr = optionalTransient<Error>("error")

        fun new(scope: ChangeScope, installedTool: InstalledToolEntity): ToolRestartRequestEntity {
            return scope.new {
                it[installedToolAttr] = installedTool
            }
        }

        fun findByInstalledTool(installedTool: InstalledToolEntity): ToolRestartRequestEntity? {
            return installedToolAttr entity installedTool
        }
    }

    val installedTool by installedToolAttr
    val error: Error? by errorAttr

    fun setError(scope: ChangeScope, error: Error) {
        with(scope) {
            this@ToolRestartRequestEntity[errorAttr] = error
        }
    }

    /**
     * As a data class, two errors are equal only when both kind and description match, even though
     * kind cannot be read from outside.
     */
    data class Error(private val kind: String, val description: LocalizableString) {
        companion object {
            val FailedToShutdownTool: Error = Error("failedToShutdownTool", trl("Failed to stop the tool"))
            val FailedToApplyChanges: Error = Error("failedToApplyChanges", trl("Failed to apply changes"))
        }
    }
}
