package com.jetbrains.toolbox.common

/** A value that is being fetched: still loading, not to be had (with the reason to show), or at hand. */
sealed interface LoadingState<out T> {
  data object Loading : LoadingState<Nothing>

  data class Unavailable(val message: String) : LoadingState<Nothing>

  data class Loaded<out T>(val result: T) : LoadingState<T>
}
