/*
 * Builds CacheManagerImpl instances that share one file system, image cache and coroutine scope.
 * The two overloads differ only in where the cache file lives: a file name resolved under the
 * Toolbox cache location, or an explicit path.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.KSerializer
import okio.FileSystem
import okio.Path

public class CacheManagerFactoryImpl(
  private val fileSystem: FileSystem,
  private val imageCache: ImageCache,
  private val wellKnownPaths: WellKnownPaths,
  private val coroutineScope: CoroutineScope,
) : CacheManagerFactory {
  /**
   * The file name is resolved against toolboxCacheLocation, so "tools.json" becomes a file
   * directly inside that directory.
   */
  override fun <T: Any> create(
    fileName: String,
    serializer: KSerializer<T>,
    defaultValue: T,
  ): CacheManager<T> {
    return CacheManagerImpl(
      path = wellKnownPaths.toolboxCacheLocation.resolve(fileName),
      serializer = serializer,
      fileSystem = fileSystem,
      defaultValue = defaultValue,
      imageCache = imageCache,
      coroutineScope = coroutineScope,
    )
  }

  /**
   * Not part of the CacheManagerFactory interface, so callers need the concrete type to pass a
   * path outside the cache location.
   */
  public fun <T: Any> create(
    filePath: Path,
    serializer: KSerializer<T>,
    defaultValue: T,
  ): CacheManager<T> {
    return CacheManagerImpl(
      path = filePath,
      serializer = serializer,
      fileSystem = fileSystem,
      defaultValue = defaultValue,
      imageCache = imageCache,
      coroutineScope = coroutineScope,
    )
  }
}
