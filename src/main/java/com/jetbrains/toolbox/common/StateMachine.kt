package com.jetbrains.toolbox.common

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.reflect.KClass

/**
 * Thrown when the current state has no transition for a processed event, or has replaced the state
 * that a worker's answer was computed for.
 */
class StateMachineException(message: String) : IllegalStateException(message)

data class TransitionEvent<S, E>(val fromState: S, val event: E, val toState: S)

/**
 * A finite state machine: each state class lists the events it takes and the state each leads to.
 *
 * [process] applies an event at once and throws [StateMachineException] when the current state
 * does not take it (or, for a worker's answer, is no longer the state it was computed for). [queue]
 * keeps a [Q] event until a state takes it: at most one event of each class waits, except for [MQ]
 * events, which all wait in order.
 */
class StateMachine<S : Any, E : Any, Q : E, MQ : Q> private constructor(
  initial: S,
  private val handlers: Map<KClass<*>, List<Handler<S, E>>>,
  private val multiQueueable: KClass<MQ>,
) {
  private class Handler<S, E>(val event: KClass<*>, val transition: (S, E) -> S)

  private val _state = MutableStateFlow(initial)
  val state: StateFlow<S> = _state.asStateFlow()

  private val _transitions = MutableSharedFlow<TransitionEvent<S, E>>(replay = 1, extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  val transitions: SharedFlow<TransitionEvent<S, E>> = _transitions.asSharedFlow()

  private val queued = ArrayList<Q>()

  /**
   * The state object the last transition led to, the one a worker's answer must be computed for; [state] keeps an
   * equal older object, as a state flow does.
   */
  @Volatile
  var current: S = initial
    private set

  fun process(event: E) {
    synchronized(this) {
      if (!apply(event)) throw StateMachineException("${_state.value::class.simpleName} does not take ${event::class.simpleName}")
      drainQueue()
    }
  }

  /**
   * Applies [event], a worker's answer, as [process] does, but only while the machine still holds the very state
   * object [workedOn] that the answer was computed for: once a transition has led to a new state (even an equal one),
   * the answer is stale and refused with a [StateMachineException].
   */
  fun process(event: E, workedOn: S) {
    synchronized(this) {
      if (current !== workedOn) throw StateMachineException("${workedOn::class.simpleName} is no longer current")
      process(event)
    }
  }

  fun queue(event: Q) {
    synchronized(this) {
      if (apply(event)) {
        drainQueue()
        return
      }
      if (!multiQueueable.isInstance(event)) queued.removeAll { it::class == event::class }
      queued.add(event)
    }
  }

  private fun drainQueue() {
    do {
      val next = queued.firstOrNull { handlerFor(_state.value, it) != null } ?: return
      queued.remove(next)
      apply(next)
    } while (true)
  }

  private fun handlerFor(state: S, event: E): Handler<S, E>? =
    handlers[state::class]?.firstOrNull { it.event.isInstance(event) }

  private fun apply(event: E): Boolean {
    val from = current
    val handler = handlerFor(from, event) ?: return false
    val to = handler.transition(from, event)
    current = to
    _state.value = to
    _transitions.tryEmit(TransitionEvent(from, event, to))
    return true
  }

  class Builder<S : Any, E : Any, Q : E, MQ : Q>(private val initial: S, private val multiQueueable: KClass<MQ>) {
    private val handlers = mutableMapOf<KClass<*>, MutableList<Handler<S, E>>>()

    inline fun <reified T : S> state(noinline block: StateBuilder<T, S, E>.() -> Unit) = state(T::class, block)

    fun <T : S> state(stateClass: KClass<T>, block: StateBuilder<T, S, E>.() -> Unit) {
      val builder = StateBuilder<T, S, E>().apply(block)
      handlers.getOrPut(stateClass) { mutableListOf() } += builder.transitions.map { (event, transition) ->
        @Suppress("UNCHECKED_CAST")
        Handler(event) { s: S, e: E -> transition(s as T, e) }
      }
    }

    fun build(): StateMachine<S, E, Q, MQ> = StateMachine(initial, handlers, multiQueueable)
  }

  class StateBuilder<T : S, S : Any, E : Any> {
    @PublishedApi
    internal val transitions = mutableListOf<Pair<KClass<*>, (T, E) -> S>>()

    inline fun <reified EV : E> on(noinline transition: T.(EV) -> S) {
      transitions += EV::class to { s: T, e: E -> s.transition(e as EV) }
    }
  }
}

/** A machine over [E] events in which every waiting event is kept, in order. */
inline fun <S : Any, reified E : Any> stateMachine(
  initial: S,
  block: StateMachine.Builder<S, E, E, E>.() -> Unit,
): StateMachine<S, E, E, E> = StateMachine.Builder<S, E, E, E>(initial, E::class).apply(block).build()
