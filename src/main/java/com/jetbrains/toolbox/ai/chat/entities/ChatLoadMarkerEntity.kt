/*
 * Tracks loading for each chat session with a marker entity. The marker holds a done flag, the
 * loaded storage, a count of open requests, the time the last request ended and an
 * unload-scheduled flag. Markers are made with new(session) and looked up with find through the
 * unique session reference. Callers call incrementCount when a request starts and decrementCount
 * when it ends. They call setDone once loading finishes and setUnloadScheduled when an unload is
 * planned.
 */
package com.jetbrains.toolbox.ai.chat.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.rhizome.WallClockEntity

import fleet.kernel.DurableEntityType
import fleet.kernel.rebase.shared

import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.serializer

class ChatLoadMarkerEntity(override val eid: EID) : Entity {

    val session by SessionAttr

    val isDone by LoadCompleteAttr

    val requestCount by RequestCountAttr

    val unloadScheduled by UnloadScheduledAttr

    context(_: ChangeScope)
    /**
     * Sets the done flag and the storage reference in one change; passing null marks the load done
     * with no storage attached.
     */
    fun setDone(loadedStorage: ChatStorageEntity?) {
        this@ChatLoadMarkerEntity[LoadCompleteAttr] = true
        this@ChatLoadMarkerEntity[LoadedStorage] = loadedStorage
    }

    context(_: ChangeScope)
    fun setUnloadScheduled() {
        this@ChatLoadMarkerEntity[UnloadScheduledAttr] = true
    }

    context(_: ChangeScope)
    fun incrementCount() {
        // Starting from 0, one increment and one matching decrement give 1 and then 0. No lower
        // bound is checked, so a decrement from 0 gives -1.
        this@ChatLoadMarkerEntity[RequestCountAttr] = requestCount + 1
    }

    context(_: ChangeScope)
    fun decrementCount() {
        this@ChatLoadMarkerEntity[RequestCountAttr] = requestCount - 1
        // Each decrement stamps the current wall-clock time, so lastRequestEnded always holds the
        // end of the most recent request.
        this@ChatLoadMarkerEntity[LastRequestEndedAttr] = WallClockEntity.now()
    }

    companion object : DurableEntityType<ChatLoadMarkerEntity>(ChatLoadMarkerEntity::class, ::ChatLoadMarkerEntity) {

        /**
         * UNIQUE allows at most one marker per session, and find depends on this to look a marker
         * up by its session.
         */
        private val SessionAttr = requiredRef<ChatSessionEntity>("session", RefFlags.UNIQUE)

        private val LoadCompleteAttr = requiredValue("loadComplete", Boolean.serializer())
        private val RequestCountAttr = requiredValue("requestCount", Int.serializer())
        private val LastRequestEndedAttr = requiredValue("lastRequestEnded", Instant.serializer())
        private val UnloadScheduledAttr = requiredValue("unloadScheduled", Boolean.serializer())

        /**
         * Also UNIQUE, so one storage entity can be referenced by only one marker.
         */
        private val LoadedStorage =
            optionalRef<ChatStorageEntity>("loadedStorage", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE)

        context(_: ChangeScope)
        /**
         * Creates the marker inside shared with load not done, zero requests, no unload scheduled
         * and the creation time as lastRequestEnded, so every required value is present.
         */
        internal fun new(session: ChatSessionEntity): ChatLoadMarkerEntity {
            return shared {
                ChatLoadMarkerEntity.new {
                    it[SessionAttr] = session
                    it[LoadCompleteAttr] = false
                    it[RequestCountAttr] = 0
                    it[LastRequestEndedAttr] = WallClockEntity.now()
                    it[UnloadScheduledAttr] = false
                }
            }
        }

        internal fun find(session: ChatSessionEntity): ChatLoadMarkerEntity? {
            // Looks the marker up by the unique session reference and returns null when no marker
            // points to the session.
            return com.jetbrains.rhizomedb.entity(SessionAttr, session)
        }
    }
}
