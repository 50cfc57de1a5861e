package com.jetbrains.toolbox.enterprise.comms

import com.intellij.station.comms.common.netty.stationJson
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.datetime.Instant

class DynamicCustomHeadersDtoTest {
    @Test
    fun `headers reach the IDE with exp as epoch seconds and read back the same`() {
        val headers = DynamicCustomHeadersDto(listOf(DynamicCustomHeaderDto("X-Org-Token", "t1")),
            Instant.fromEpochSeconds(1_800_000_000), Instant.fromEpochSeconds(1_799_996_400), "X-Org-Token")

        val text = stationJson.encodeToString(DynamicCustomHeadersRequestMetaInfo.requestSerializer, headers)

        assertTrue("\"exp\":1800000000" in text, text)
        assertEquals(headers, stationJson.decodeFromString(DynamicHeadersResponseMetaInfo.responseSerializer, text))
    }
}
