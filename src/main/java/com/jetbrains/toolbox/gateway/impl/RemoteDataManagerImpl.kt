/*
 * Fetches images and texts from an environment's agent and keeps one shared Deferred per id, so
 * concurrent and repeated requests for an id share one network call. Images go into the image
 * cache and only their ImageId is returned; texts are returned as fetched. getAll waits for every
 * requested id and wraps the results in a snapshot.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.data.NetworkDataService
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.gateway.utils.RemoteDataManager
import com.jetbrains.toolbox.gateway.utils.RemoteDataSnapshot
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class RemoteDataManagerImpl(
  private val service: NetworkDataService,
  private val scope: CoroutineScope,
  private val imageCache: ImageCache
) : RemoteDataManager {

  /**
   * Holds successful and in-flight fetches; failed ones are removed so that a later request
   * retries.
   */
  private val cache = ConcurrentHashMap<DataIdDto, Deferred<Any>>()

  private fun get(id: DataIdDto): Deferred<Any> {
    return cache.computeIfAbsent(id) {
      scope.async {
        when (id) {
          is DataIdDto.ImageIdDto -> {
            val imageId = ImageId(id.value)
            imageCache.cacheImage(imageId) {
              // The agent sends PNG or SVG bytes; PNG starts with its signature.
              service.getImage(id.value).let { ImageData(it, if (String(it, 0, minOf(4, it.size), Charsets.ISO_8859_1) == "\u0089PNG") ImageType.PNG else ImageType.SVG) }
            }
            imageId
          }
          is DataIdDto.TextIdDto -> service.getText(id.value)
        }
      }
    }.also { d -> d.invokeOnCompletion { if (it != null) cache.remove(id, d) } }
  }

  override suspend fun getAll(ids: Iterable<DataIdDto>): RemoteDataSnapshot {
    // ids is iterated twice, so it must yield the same elements both times; a failed fetch throws
    // here.
    ids.map { get(it) }.awaitAll()
    return RemoteDataSnapshot(ids.associateWith { get(it).await() })
  }
}
