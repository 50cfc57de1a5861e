/*
 * Checks that flatMapRemoteDevToolStates, collected inside a flow for an empty process set, emits
 * exactly one empty list.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.tools.model.ToolProcess
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

class RemoteDevToolStatesFlatMapTest {
    @Test
    fun `no running processes give an empty list of states`() = runBlocking {
        // toList gathers every emission, so a missing or extra emission fails the equality below.
        val lists = flow { flatMapRemoteDevToolStates(emptySet<ToolProcess>()) }.toList()
        assertEquals(listOf(emptyList()), lists)
    }
}
