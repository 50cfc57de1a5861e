/*
 * Checks that `IntellijTransientClientApplication.sync` keeps one entity per IDE connection it is
 * given, adding new ones and dropping those left out of the list. Each `sync` runs in its own
 * `change` transaction, and the listing reads the transactor's latest database snapshot.
 */
package com.jetbrains.toolbox.feature.mcp.station

import com.jetbrains.rhizomedb.asOf
import com.jetbrains.toolbox.feature.mcp.station.comms.server.IntellijTransientClientApplication
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import fleet.kernel.change
import fleet.kernel.transactor
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class IntellijTransientClientApplicationTest {
  /**
   * Each test IDE has its id as the connection id and its own socket path; the other fields are
   * fixed.
   */
  private fun ide(id: String) = IdeConnection(id, "IU", "1.0", 1L, "/tmp/$id.sock", emptySet(), null)

  @Test
  fun `connected IDEs are listed while they stay connected`() {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val kernel = initializeKernel(scope, false, listOf(IntellijTransientClientApplication), Files.createTempDirectory("kernel"))
    // Reads the connection ids of all entities from the latest committed snapshot.
    fun listed() = asOf(kernel.transactor.latest) { IntellijTransientClientApplication.all().map { it.ideConnection?.connectionId }.toSet() }
    runBlocking(kernel) {
      change { IntellijTransientClientApplication.sync(listOf(ide("a"), ide("b"))) }
      assertEquals(setOf("a", "b"), listed())
      // "a" is missing from this list, so it is dropped, "c" is added, and "b" stays.
      change { IntellijTransientClientApplication.sync(listOf(ide("b"), ide("c"))) }
      assertEquals(setOf("b", "c"), listed())
    }
    scope.cancel()
  }
}
