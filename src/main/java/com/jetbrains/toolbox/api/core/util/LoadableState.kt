package com.jetbrains.toolbox.api.core.util

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map

/** A value that may still be loading. */
sealed interface LoadableState<out T> {
    data object Loading : LoadableState<Nothing>
    data class Value<out T>(val value: T) : LoadableState<T>

    /** This state if it holds a value, else null. */
    fun takeIfValue(): Value<T>? = this as? Value<T>

    /** The value changed by [transform]; still loading if this is. */
    fun <R> map(transform: (T) -> R): LoadableState<R> = when (this) {
        is Loading -> Loading
        is Value -> Value(transform(value))
    }

    /** A loaded state: [transform] of the value, or [ifLoading] while this is still loading. */
    fun <R> useValue(ifLoading: R, transform: (T) -> R): LoadableState<R> = when (this) {
        is Loading -> Value(ifLoading)
        is Value -> Value(transform(value))
    }
}

/** The values of the flow, leaving out the times it is loading. */
fun <T> Flow<LoadableState<T>>.filterNotLoading(): Flow<T> =
    filterIsInstance<LoadableState.Value<T>>().map { it.value }
