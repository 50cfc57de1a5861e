/*
 * Keeps a running daemon client and the monotonic time mark of its start as a database entity. The
 * companion defines two required transient attributes, and new, which can only be called inside a
 * change scope, sets both of them so the delegated properties can read them.
 */
package com.jetbrains.toolbox.platform.daemon

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlin.time.TimeSource

/**
 * An entity type holding a [DaemonClient] instance with its startup time mark.
 */
class DaemonClientHolder(override val eid: EID) : Entity {
    val daemonClient: DaemonClient by daemonClientAttr
    /**
     * A monotonic mark measures the time elapsed since start, and changes to the wall clock do not
     * affect it.
     */
    val startedAt: TimeSource.Monotonic.ValueTimeMark by startedAtAttr

    companion object : EntityType<DaemonClientHolder>(DaemonClientHolder::class, ::DaemonClientHolder) {
        private val daemonClientAttr = requiredTransient<DaemonClient>("daemonClient")
        private val startedAtAttr = requiredTransient<TimeSource.Monotonic.ValueTimeMark>("startedAt")

        context(_: ChangeScope)
        fun new(daemonClient: DaemonClient, startedAt: TimeSource.Monotonic.ValueTimeMark): DaemonClientHolder {
            return new {
                it[daemonClientAttr] = daemonClient
                it[startedAtAttr] = startedAt
            }
        }
    }
}
