package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactoryImpl
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.managers.CacheManagerFactoryImpl
import java.nio.file.Path
import kotlin.test.Test
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

class ServicesCacheTest {
    /**
     * A fresh folder for each test, so services.json does not exist until the first cache writes
     * it.
     */
    @TempDir
    lateinit var dir: Path

    /** The services cache as the enterprise module builds it, on a file in the test's folder. */
    private fun servicesCache(scope: CoroutineScope) = EnterpriseServiceCache(
        EnterpriseCacheManagerFactoryImpl(CacheManagerFactoryImpl(FileSystem.SYSTEM, fake(), StandardPaths, scope))
            .create(dir.toOkioPath() / "services.json", ListSerializer(ServiceV2.serializer()), emptyList())
    )

    @Test
    fun `the organisation's services are written to the cache file and read back at the next start`() = runBlocking {
        // Covers two services with URLs and the UnknownServiceV2 object, so the list's serializer
        // has to round-trip all three kinds.
        val services = listOf(AiServiceV2("https://ai.org.local"), DataCollectionServiceV2("https://fus.org.local"), UnknownServiceV2)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            // Setting the value is the only write; the file is written from the first scope in the
            // background.
            servicesCache(scope).cache.value = services
            // A cache on a finished scope only reads the file, it never writes it back
            val reader = CoroutineScope(Job().apply { cancel() })
            // A new cache is built on each poll because one built before the write lands would
            // hold the default empty list.
            withTimeout(10.seconds) { while (servicesCache(reader).cache.value != services) delay(50) }
        } finally {
            // Cancelling the writing scope in finally stops its background work even when the wait
            // times out.
            scope.cancel()
        }
    }
}
