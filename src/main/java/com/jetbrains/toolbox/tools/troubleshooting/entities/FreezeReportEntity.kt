package com.jetbrains.toolbox.tools.troubleshooting.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.entity
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.tools.model.ChannelId

import fleet.kernel.DurableEntityType
import fleet.kernel.rebase.shared

/**
 * Durable entity recording one freeze. Both pid and channel are uniquely indexed, so each appears
 * in at most one report.
 */
class FreezeReportEntity(override val eid: Int) : Entity {
    /** The OS process ID of the frozen process. Uniquely indexed to distinguish freeze reports. */
    val pid: Pid by pidAttr

    /** The channel of the frozen process. */
    val channelId: ChannelId by channelIdAttr

    companion object : DurableEntityType<FreezeReportEntity>(
        FreezeReportEntity::class,
        ::FreezeReportEntity,
    ) {
        private val pidAttr = requiredValue("pid", Pid.serializer(), Indexing.UNIQUE)
        /**
         * Unique as well: at most one freeze report can exist per channel at a time.
         */
        private val channelIdAttr = requiredValue("channelId", ChannelId.serializer(), Indexing.UNIQUE)

        context(_: ChangeScope)
        fun new(pid: Pid, channelId: ChannelId): FreezeReportEntity = shared {
            new {
                it[pidAttr] = pid
                it[channelIdAttr] = channelId
            }
        }

        /**
         * Looks up the unique pid index and returns null when no report holds this pid.
         */
        fun findByPid(pid: Pid): FreezeReportEntity? = FreezeReportEntity.pidAttr.entity(pid)

        /**
         * Deletes all existing freeze reports.
         */
        context(_: ChangeScope)
        fun clearAll() {
            for (report in FreezeReportEntity.all()) {
                delete(report)
            }
        }

        /**
         * Convenience method to report a freeze only if this PID hasn't been seen before.
         *
         * @return true if this is a new freeze report, false if this PID was already reported (no-op)
         */
        context(_: ChangeScope)
        /**
         * The check and the create run in the same ChangeScope. A pid that was already reported
         * leaves the existing entity and its channel unchanged.
         */
        fun reportIfNew(pid: Pid, channelId: ChannelId): Boolean {
            return if (findByPid(pid) == null) {
                FreezeReportEntity.channelIdAttr.entity(channelId)?.let { delete(it) }
                new(pid, channelId)
                true
            } else {
                false
            }
        }
    }
}
