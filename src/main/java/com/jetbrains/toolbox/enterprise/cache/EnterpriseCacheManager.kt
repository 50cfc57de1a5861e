package com.jetbrains.toolbox.enterprise.cache

import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.CacheManagerFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.KSerializer
import okio.Path

/** What the organisation server last answered, kept on disk so that it holds while the server is unreachable. */
open class EnterpriseCacheManager<T>(private val cacheManager: CacheManager<T>) {
    val cache: MutableStateFlow<T> = cacheManager.cache

    /** Forgets what the organisation answered, when it is left. */
    fun reset() = cacheManager.reset()
}

interface EnterpriseCacheManagerFactory {
    fun <T : Any> create(cacheFilePath: Path, serializer: KSerializer<T>, defaultValue: T): CacheManager<T>
}

class EnterpriseCacheManagerFactoryImpl(private val cacheManagerFactory: CacheManagerFactory) : EnterpriseCacheManagerFactory {
    // An absolute path resolved against the cache directory stays that path.
    override fun <T : Any> create(cacheFilePath: Path, serializer: KSerializer<T>, defaultValue: T): CacheManager<T> =
        cacheManagerFactory.create(cacheFilePath.toString(), serializer, defaultValue)
}
