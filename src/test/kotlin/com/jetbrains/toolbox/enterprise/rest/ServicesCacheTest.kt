package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals

class ServicesCacheTest {
    @Test
    fun `the organisation's services are written to the cache file and read back, without the server's serializers`() {
        // The cache writes with a plain Json, as the cache manager does, not with the server reader's polymorphic module.
        val services = listOf(AiServiceV2("https://ai.org.local"), DataCollectionServiceV2("https://fus.org.local"), UnknownServiceV2)
        val text = Json.encodeToString(ListSerializer(ServiceV2.serializer()), services)
        assertEquals(services, Json.decodeFromString(ListSerializer(ServiceV2.serializer()), text))
    }
}
