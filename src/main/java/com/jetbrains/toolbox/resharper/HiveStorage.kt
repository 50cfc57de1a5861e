package com.jetbrains.toolbox.resharper

/**
 * Asynchronous storage of hive strings keyed by E.
 */
interface HiveStorage<E> {
  /**
   * Get the persisted hive for the given context.
   */
  suspend fun getStoredHive(key: E): String?

  /**
   * Persist the hive for the given context.
   */
  suspend fun storeHive(key: E, hive: String)
}
