/*
 * Checks that rankByMatch scores a query against a tool's name and description regardless of case.
 * A name match ranks higher than a description match, which ranks above zero, and a tool that
 * matches neither scores 0.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.viewmodel.DistributionId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class AvailableToolSearchTest {
    private fun tool(name: String, description: String): AvailableToolViewState {
        // Build, version and distribution are fixed, so only the name and description vary between
        // tools.
        val build = BuildNumber("251.1")
        return AvailableToolViewState(
            ToolId(name), name, description, null, null, "2025.1", build, null, null,
            emptyList(), null, DistributionId(ToolId(name), "2025.1", build),
        )
    }

    @Test
    fun `the search ranks a name match above a description match and scores a miss as zero`() {
        val byName = tool("Kotlin Editor", "An editor").rankByMatch("kotlin")
        val byDescription = tool("Editor", "Writes Kotlin").rankByMatch("KOTLIN")

        assertTrue(byName > byDescription)
        assertTrue(byDescription > 0)
        assertEquals(0, tool("Editor", "Writes Java").rankByMatch("kotlin"))
    }
}
