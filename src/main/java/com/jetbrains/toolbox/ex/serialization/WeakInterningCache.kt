package com.jetbrains.toolbox.ex.serialization

import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Hands out one shared instance per key while anything still holds it; entries go away with their key.
 */
class WeakInterningCache<T : Any> {
    private val cache = WeakHashMap<String, WeakReference<T>>()

    fun intern(key: String, create: (String) -> T): T = synchronized(cache) {
        cache[key]?.get() ?: create(key).also { cache[key] = WeakReference(it) }
    }
}
