package com.jetbrains.toolbox.tools.troubleshooting.entities

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * Non-durable RhizomeDB entity marking that a crash report exists.
 * The crash report content is NOT stored here — only the channel is tracked.
 */
class CrashReportEntity(override val eid: Int) : Entity {
    val channelId: ChannelId by channelIdAttr

    companion object : EntityType<CrashReportEntity>(
        CrashReportEntity::class,
        ::CrashReportEntity,
    ) {
        /**
         * Required but not indexed, so several crash reports may share one channel, unlike freeze
         * reports.
         */
        private val channelIdAttr = requiredValue("channelId", ChannelId.serializer())
    }
}
