/*
 * Starts a kernel with only the window show request entity and collects show requests for the main
 * window. Twice in a row, it requests a show, waits for the collector's callback, and waits for
 * the request entity to be gone. The second round can only pass if a handled request is removed,
 * so that a new one is seen again. A ten-second timeout bounds the run.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.rhizome.initializeKernel
import fleet.kernel.change
import fleet.kernel.waitFor
import java.nio.file.Files
import kotlin.test.Test
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class WindowShowRequestEntityTest {
  @Test
  fun `a handled show request ends, so the next request shows the window again`() {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    try {
      val kernel = initializeKernel(scope, false, listOf(WindowShowRequestEntity), Files.createTempDirectory("show"))
      runBlocking(kernel) {
        withTimeout(10_000) {
          // Unlimited capacity, so the collector's send never suspends.
          val shown = Channel<Unit>(Channel.UNLIMITED)
          val collector = launch { WindowShowRequestEntity.collectRequests(KnownWindowIds.mainWindow) { shown.send(Unit) } }
          repeat(2) {
            change { WindowShowRequestEntity.requestShow(KnownWindowIds.mainWindow) }
            shown.receive()
            waitFor { WindowShowRequestEntity.all().isEmpty() }
          }
          collector.cancel()
        }
      }
    } finally {
      scope.cancel()
    }
  }
}
