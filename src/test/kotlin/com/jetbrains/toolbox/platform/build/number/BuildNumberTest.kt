/*
 * Checks that build numbers compare as numbers, one component at a time, and that they survive a
 * JSON round trip as plain strings.
 */
package com.jetbrains.toolbox.platform.build.number

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class BuildNumberTest {

    @Test
    fun `update check orders builds numerically, component by component`() {
        assertTrue(BuildNumber("241.15989.150") > BuildNumber("241.14494.240"))
        // 10 beats 9 because components compare as numbers; compared as text, "9" would sort after
        // "10".
        assertTrue(BuildNumber("3.10.0.1") > BuildNumber("3.9.9.99999"))
        assertTrue(BuildNumber("2024.1") < BuildNumber("2024.1.1"))
        // A missing component counts as zero, so 13 and 13.0 compare equal, while 2024.1.1 ranks
        // above 2024.1.
        assertEquals(0, BuildNumber("13").compareTo(BuildNumber("13.0")))
        // A non-numeric component such as SNAPSHOT ranks above any number in the same position.
        assertTrue(BuildNumber("1.10.SNAPSHOT") > BuildNumber("1.10.80952"))
        assertEquals(listOf("241", "14494", "240"), BuildNumber("241.14494.240").components)
        assertEquals("241.0.0", BuildNumber("241").semVersion())
    }

    @Test
    fun `skipped builds survive a settings round trip`() {
        val serializer = ListSerializer(BuildNumberSerializer)
        val text = Json.encodeToString(serializer, listOf(BuildNumber("241.14494.240"), BuildNumber.ZERO))
        // Each build number is written as a bare JSON string, and ZERO is written as "0".
        assertEquals("""["241.14494.240","0"]""", text)
        assertEquals(listOf(BuildNumber("241.14494.240"), BuildNumber("0")), Json.decodeFromString(serializer, text))
    }
}
