/*
 * StateFlow helpers: constant states, states derived from other states without owning a scope, a
 * state fed by a suspending producer, and small update and change-watching utilities. A
 * DerivedStateFlow reads its current value by pulling from its sources on each access, while
 * collectors get values pushed through map or combine, so the same transform serves both paths and
 * should be pure. Only createFromSuspending starts a coroutine, and that coroutine belongs to the
 * caller's scope. getAndUpdateInPlace edits a list held in a MutableStateFlow atomically through
 * update.
 */
package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** A state that never changes: collectors get [value] once and then wait. */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
class SingleStateFlow<T>(override val value: T) : StateFlow<T> {
    /**
     * The replay cache always holds exactly the one value, as any StateFlow's does.
     */
    override val replayCache: List<T> get() = listOf(value)

    /**
     * Collecting a StateFlow never completes, hence the Nothing return type.
     */
    override suspend fun collect(collector: FlowCollector<T>): Nothing {
        collector.emit(value)
        // Keeps the collector suspended until its coroutine is cancelled.
        awaitCancellation()
    }
}

fun <T> T.singleStateFlow(): StateFlow<T> = SingleStateFlow(this)

/**
 * A state computed from other states without a scope of its own: [value] is recomputed by [getValue] on each read,
 * and collectors receive [flow] without repeats.
 */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
class DerivedStateFlow<T>(private val getValue: () -> T, private val flow: Flow<T>) : StateFlow<T> {
    // Not cached: each read calls getValue, so the transform runs again on every access.
    override val value: T get() = getValue()
    override val replayCache: List<T> get() = listOf(value)

    override suspend fun collect(collector: FlowCollector<T>): Nothing {
        // Distinct inputs can map to equal outputs; for example, mapState { it > 0 } over 1, 2, 3
        // emits true only once.
        flow.distinctUntilChanged().collect(collector)
        // Keeps the Nothing contract if the underlying flow ever completes.
        awaitCancellation()
    }
}

/**
 * The current value and the collected values both go through transform.
 */
fun <T, R> StateFlow<T>.mapState(transform: (T) -> R): StateFlow<R> =
    DerivedStateFlow({ transform(value) }, map(transform))

/**
 * The JvmName is needed because this extension compiles to the same JVM signature as the top-level
 * two-flow combineStates.
 */
@JvmName("combineWith")
fun <A, B, R> StateFlow<A>.combineStates(other: StateFlow<B>, transform: (A, B) -> R): StateFlow<R> =
    combineStates(this, other, transform)

/**
 * An empty list becomes a constant state, computed once from an empty list.
 */
fun <T, R> combineStates(flows: List<StateFlow<T>>, transform: (List<T>) -> R): StateFlow<R> =
    if (flows.isEmpty()) SingleStateFlow(transform(emptyList()))
    else DerivedStateFlow({ transform(flows.map { it.value }) }, combine<Any?, R>(flows) {
        // combine hands over an array of Any?, and every element comes from a flow of T.
        @Suppress("UNCHECKED_CAST")
        transform(it.toList() as List<T>)
    })

/**
 * The one-argument lambda selects combine's array form, so each element is cast back to its flow's
 * type by position.
 */
@Suppress("UNCHECKED_CAST")
fun <A, B, R> combineStates(flowA: StateFlow<A>, flowB: StateFlow<B>, transform: (A, B) -> R): StateFlow<R> =
    DerivedStateFlow({ transform(flowA.value, flowB.value) }, combine(flowA, flowB) { values -> transform(values[0] as A, values[1] as B) })

/**
 * Same pattern for three flows.
 */
@Suppress("UNCHECKED_CAST")
fun <A, B, C, R> combineStates(flowA: StateFlow<A>, flowB: StateFlow<B>, flowC: StateFlow<C>, transform: (A, B, C) -> R): StateFlow<R> =
    DerivedStateFlow({ transform(flowA.value, flowB.value, flowC.value) }, combine(flowA, flowB, flowC) { values -> transform(values[0] as A, values[1] as B, values[2] as C) })

/**
 * Same pattern for four flows.
 */
@Suppress("UNCHECKED_CAST")
fun <A, B, C, D, R> combineStates(flowA: StateFlow<A>, flowB: StateFlow<B>, flowC: StateFlow<C>, flowD: StateFlow<D>, transform: (A, B, C, D) -> R): StateFlow<R> =
    DerivedStateFlow({ transform(flowA.value, flowB.value, flowC.value, flowD.value) }, combine(flowA, flowB, flowC, flowD) { values -> transform(values[0] as A, values[1] as B, values[2] as C, values[3] as D) })

/**
 * Same pattern for five flows.
 */
@Suppress("UNCHECKED_CAST")
fun <A, B, C, D, E, R> combineStates(flowA: StateFlow<A>, flowB: StateFlow<B>, flowC: StateFlow<C>, flowD: StateFlow<D>, flowE: StateFlow<E>, transform: (A, B, C, D, E) -> R): StateFlow<R> =
    DerivedStateFlow({ transform(flowA.value, flowB.value, flowC.value, flowD.value, flowE.value) }, combine(flowA, flowB, flowC, flowD, flowE) { values -> transform(values[0] as A, values[1] as B, values[2] as C, values[3] as D, values[4] as E) })

/**
 * Same pattern for six flows.
 */
@Suppress("UNCHECKED_CAST")
fun <A, B, C, D, E, F, R> combineStates(flowA: StateFlow<A>, flowB: StateFlow<B>, flowC: StateFlow<C>, flowD: StateFlow<D>, flowE: StateFlow<E>, flowF: StateFlow<F>, transform: (A, B, C, D, E, F) -> R): StateFlow<R> =
    DerivedStateFlow({ transform(flowA.value, flowB.value, flowC.value, flowD.value, flowE.value, flowF.value) }, combine(flowA, flowB, flowC, flowD, flowE, flowF) { values -> transform(values[0] as A, values[1] as B, values[2] as C, values[3] as D, values[4] as E, values[5] as F) })

/**
 * Same pattern for seven flows.
 */
@Suppress("UNCHECKED_CAST")
fun <A, B, C, D, E, F, G, R> combineStates(flowA: StateFlow<A>, flowB: StateFlow<B>, flowC: StateFlow<C>, flowD: StateFlow<D>, flowE: StateFlow<E>, flowF: StateFlow<F>, flowG: StateFlow<G>, transform: (A, B, C, D, E, F, G) -> R): StateFlow<R> =
    DerivedStateFlow({ transform(flowA.value, flowB.value, flowC.value, flowD.value, flowE.value, flowF.value, flowG.value) }, combine(flowA, flowB, flowC, flowD, flowE, flowF, flowG) { values -> transform(values[0] as A, values[1] as B, values[2] as C, values[3] as D, values[4] as E, values[5] as F, values[6] as G) })

/**
 * Same pattern for eight flows.
 */
@Suppress("UNCHECKED_CAST")
fun <A, B, C, D, E, F, G, H, R> combineStates(flowA: StateFlow<A>, flowB: StateFlow<B>, flowC: StateFlow<C>, flowD: StateFlow<D>, flowE: StateFlow<E>, flowF: StateFlow<F>, flowG: StateFlow<G>, flowH: StateFlow<H>, transform: (A, B, C, D, E, F, G, H) -> R): StateFlow<R> =
    DerivedStateFlow({ transform(flowA.value, flowB.value, flowC.value, flowD.value, flowE.value, flowF.value, flowG.value, flowH.value) }, combine(flowA, flowB, flowC, flowD, flowE, flowF, flowG, flowH) { values -> transform(values[0] as A, values[1] as B, values[2] as C, values[3] as D, values[4] as E, values[5] as F, values[6] as G, values[7] as H) })

/**
 * Publishes [initial] until [block], run in [scope], has produced the real state, and from then on that state's
 * values.
 */
fun <T> createFromSuspending(scope: CoroutineScope, initial: T, block: suspend CoroutineScope.() -> StateFlow<T>): StateFlow<T> {
    // Starting at initial means value is readable at once, before block has run.
    val state = MutableStateFlow(initial)
    // Collecting a StateFlow never returns, so this job ends only when scope is cancelled; an
    // exception from block goes to scope, and state keeps its last value.
    scope.launch { block().collect { state.value = it } }
    // A read-only view, so callers cannot set the value.
    return state.asStateFlow()
}

/**
 * The JvmName avoids a JVM signature clash with the top-level function.
 */
@JvmName("createFromSuspendingIn")
fun <T> CoroutineScope.createFromSuspending(initial: T, block: suspend CoroutineScope.() -> StateFlow<T>): StateFlow<T> =
    createFromSuspending(this, initial, block)

/**
 * Suspends until the first non-null value; throws NoSuchElementException if the flow completes
 * without one.
 */
suspend fun <T : Any> Flow<T?>.firstNotNull(): T = filterNotNull().first()

/** Calls [block] with the previous and the new value each time the flow emits a different value. */
suspend fun <T> Flow<T>.onChange(block: suspend (previous: T, next: T) -> Unit) {
    // The sentinel tells "nothing seen yet" apart from a real null value of T.
    var previous: Any? = NONE
    // For emissions 1, 1, 2, 3, block is called with (1, 2) and then (2, 3); the first value is
    // only recorded.
    distinctUntilChanged().collect { next ->
        @Suppress("UNCHECKED_CAST")
        if (previous !== NONE) block(previous as T, next)
        // Updated after block, so block still sees the old value.
        previous = next
    }
}

/**
 * A private object compared by identity, so it can never equal an emitted value.
 */
private val NONE = Any()

/** The latest replayed value, or the next one when nothing has been emitted yet. */
suspend fun <T> SharedFlow<T>.lastOrAwait(): T = replayCache.let { if (it.isNotEmpty()) it.last() else first() }

/**
 * Replaces the first element matching [predicate] with [block]'s result (removing it on null, appending a new element
 * when none matched) and returns the element as it was before.
 */
fun <A : Any> MutableStateFlow<List<A>>.getAndUpdateInPlace(block: (A?) -> A?, predicate: (A) -> Boolean): A? {
    var result: A? = null
    // update may rerun this lambda when another writer changes the list in between, so block can
    // be called more than once and result holds the last, committed run.
    update { list ->
        val index = list.indexOfFirst(predicate)
        // index is -1 when nothing matches, and getOrNull then gives null.
        val previous = list.getOrNull(index)
        val updated = block(previous)
        result = previous
        when {
            // For [a, b] with b matching: block returning c gives [a, c], and null gives [a]; with
            // no match, block(null) returning d gives [a, b, d].
            index < 0 -> if (updated != null) list + updated else list
            updated == null -> list.filterIndexed { i, _ -> i != index }
            else -> list.toMutableList().also { it[index] = updated }
        }
    }
    // The element as it was before the change, or null when none matched.
    return result
}
