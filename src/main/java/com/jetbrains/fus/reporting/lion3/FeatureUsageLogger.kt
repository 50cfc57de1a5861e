/*
 * Turns typed statistics calls into LogEvent records. Each log overload pairs its EventId's fields
 * with the given values, and each field encodes its own value by its rules. The result is wrapped
 * in a LogEvent stamped with recorder version, session, build, bucket and the current time, then
 * handed to the writer. Null values are left out of the data, and groups of kind State mark their
 * events as state.
 */
package com.jetbrains.fus.reporting.lion3

import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.LogEventAction
import com.jetbrains.fus.reporting.model.lion3.LogEventGroup
import com.jetbrains.fus.reporting.schema.BaseEventId
import com.jetbrains.fus.reporting.schema.EventField
import com.jetbrains.fus.reporting.schema.EventId
import com.jetbrains.fus.reporting.schema.EventId1
import com.jetbrains.fus.reporting.schema.EventId2
import com.jetbrains.fus.reporting.schema.EventId3
import com.jetbrains.fus.reporting.schema.EventKind
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.fus.reporting.schema.FieldListDescription
import com.jetbrains.fus.reporting.schema.VarargEventId
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Where recorded events go (the local event log). */
fun interface FeatureUsageLogWriter {
    /**
     * Called synchronously for every recorded event, on the thread that logged it.
     */
    fun writeEvent(event: LogEvent)
}

/**
 * Records statistics events: each call builds a [LogEvent] stamped with this session, build and bucket and hands it to
 * [writer].
 */
class FeatureUsageLogger(
    private val recorderVersion: Int,
    private val sessionId: String,
    private val build: String,
    private val bucket: Int,
    private val writer: FeatureUsageLogWriter,
) {
    fun log(eventId: EventId) = write(eventId, emptyMap())

    fun <A> log(eventId: EventId1<A>, value1: A) = write(eventId, fields(eventId.field1 to value1))

    fun <A, B> log(eventId: EventId2<A, B>, value1: A, value2: B) =
        write(eventId, fields(eventId.field1 to value1, eventId.field2 to value2))

    fun <A, B, C> log(eventId: EventId3<A, B, C>, value1: A, value2: B, value3: C) =
        write(eventId, fields(eventId.field1 to value1, eventId.field2 to value2, eventId.field3 to value3))

    /**
     * A fresh description from the id's factory is filled by block; only properties left non-null
     * reach the data.
     */
    fun <D : FieldListDescription> logVararg(eventId: VarargEventId<D>, block: D.() -> Unit) =
        write(eventId, eventId.factory().apply(block).toFieldsValues().values)

    /** Records that [group] was active in this period, so the server can tell "no events" from "no data". */
    fun logBaseline(group: EventLogGroup<*>) {
        // Baseline has no EventId, so it builds the event from the group directly instead of going
        // through write.
        writer.writeEvent(event(group, "baseline", emptyMap()))
    }

    private fun write(eventId: BaseEventId, data: Map<String, JsonElement>) {
        writer.writeEvent(event(eventId.group, eventId.eventId, data))
    }

    /**
     * Bucket and group version are turned into strings to match LogEvent; count keeps its default
     * of 1.
     */
    private fun event(group: EventLogGroup<*>, id: String, data: Map<String, JsonElement>) = LogEvent(
        recorderVersion = recorderVersion,
        session = sessionId,
        build = build,
        bucket = bucket.toString(),
        time = System.currentTimeMillis(),
        group = LogEventGroup(group.id, group.groupVersion.toString()),
        event = LogEventAction(id, state = group.kind == EventKind.State, data = JsonObject(data)),
    )

    /**
     * The cast is needed because each pair loses its value type in the vararg. Nulls are filtered
     * first, so encode never sees null: field a set to "x" and field b set to null give data
     * holding only a.
     */
    @Suppress("UNCHECKED_CAST")
    private fun fields(vararg pairs: Pair<EventField<*>, Any?>): Map<String, JsonElement> =
        pairs.filter { it.second != null }.associate { (field, value) -> field.name to (field as EventField<Any?>).encode(value) }
}
