package com.jetbrains.fus.reporting.schema

/** Whether a group's events count things that happen, or describe the state the program is in. */
enum class EventKind { Counter, State }

/**
 * A versioned set of events under one id, such as the UI counters. Events are declared as properties of the group's
 * object through [registerEvent] and [registerVarargEvent]; [K] says which kind of group it is.
 */
open class EventLogGroup<K : Any>(val id: String, val groupVersion: Int, val kind: EventKind) {
    private val _events = ArrayList<BaseEventId>()
    val events: List<BaseEventId> get() = _events

    protected fun registerEvent(eventId: String): EventId = EventId(this, eventId).also { _events += it }

    protected fun <A> registerEvent(eventId: String, field1: EventField<A>): EventId1<A> =
        EventId1(this, eventId, field1).also { _events += it }

    protected fun <A, B> registerEvent(eventId: String, field1: EventField<A>, field2: EventField<B>): EventId2<A, B> =
        EventId2(this, eventId, field1, field2).also { _events += it }

    protected fun <A, B, C> registerEvent(eventId: String, field1: EventField<A>, field2: EventField<B>, field3: EventField<C>): EventId3<A, B, C> =
        EventId3(this, eventId, field1, field2, field3).also { _events += it }

    protected fun <D : FieldListDescription> registerVarargEvent(eventId: String, factory: () -> D): VarargEventId<D> =
        VarargEventId(this, eventId, factory).also { _events += it }
}

sealed class BaseEventId(val group: EventLogGroup<*>, val eventId: String)

class EventId(group: EventLogGroup<*>, eventId: String) : BaseEventId(group, eventId)

class EventId1<A>(group: EventLogGroup<*>, eventId: String, val field1: EventField<A>) : BaseEventId(group, eventId)

class EventId2<A, B>(group: EventLogGroup<*>, eventId: String, val field1: EventField<A>, val field2: EventField<B>) :
    BaseEventId(group, eventId)

class EventId3<A, B, C>(
    group: EventLogGroup<*>,
    eventId: String,
    val field1: EventField<A>,
    val field2: EventField<B>,
    val field3: EventField<C>,
) : BaseEventId(group, eventId)

/** An event whose fields are set in a block on a fresh [D]. */
class VarargEventId<D : FieldListDescription>(group: EventLogGroup<*>, eventId: String, val factory: () -> D) :
    BaseEventId(group, eventId)
