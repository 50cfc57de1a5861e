package com.jetbrains.toolbox.manager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.KSerializer

/**
 * A value kept in a cache file; changes to [cache] are written back.
 */
interface CacheManager<T> {
  val cache: MutableStateFlow<T>

  /** Back to the default value, and the file is removed. */
  fun reset() {}
}

/**
 * Opens cache files in the program's cache directory.
 */
interface CacheManagerFactory {
  fun <T : Any> create(fileName: String, serializer: KSerializer<T>, defaultValue: T): CacheManager<T>
}
