/*
 * Builds the service over a JetBrainsProtocolHandler with two fake handlers chosen by URI host.
 * Three links go through it, and the test checks each exit code, how many UI launches the fake
 * tracker saw, and which links were handled, in order.
 */
package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.services.IdeProtocolHandlerRequest
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.protocolhandler.JetBrainsProtocolHandler
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/** An IDE hands the program a link: the matching handler runs, the exit code says whether one was found, a UI link brings up the UI. */
class ToolboxProtocolHandlerTest {
  /**
   * The URIs passed to either handler's handle, in call order.
   */
  private val handled = mutableListOf<URI>()
  private var uiLaunches = 0

  /**
   * The fake tracker accepts only uiLaunch and returns true; any other call fails the test through
   * check.
   */
  private val tracker = fake<AppLifecycleTracker> { name, _ ->
    check(name == "uiLaunch") { "unexpected call $name" }
    uiLaunches++
    true
  }

  /**
   * canHandle matches on host alone, and impliesUiMode decides whether handling this link should
   * bring up the UI.
   */
  private fun handler(host: String, ui: Boolean) = object : ProtocolHandler {
    override val impliesUiMode = ui
    override suspend fun canHandle(uri: URI) = uri.host == host
    override suspend fun handle(uri: URI) { handled += uri }
  }

  @Test
  fun `links are dispatched and answered with an exit code`() = runBlocking {
    val service = ToolboxProtocolHandler(JetBrainsProtocolHandler(listOf(handler("gateway", ui = true), handler("air", ui = false))), tracker)
    val context = HttpContext(emptyMap())

    assertEquals(0, service.handle(IdeProtocolHandlerRequest("jetbrains://gateway/ssh?h=host"), context).exitCode)
    assertEquals(1, uiLaunches)
    // The air handler does not imply UI mode, so the launch count stays at 1.
    assertEquals(0, service.handle(IdeProtocolHandlerRequest("jetbrains://air?version=1"), context).exitCode)
    assertEquals(1, uiLaunches)
    // No handler matches the unknown host: the exit code is 1, no UI launch happens and handled
    // gains nothing.
    assertEquals(1, service.handle(IdeProtocolHandlerRequest("jetbrains://unknown/x"), context).exitCode)
    assertEquals(listOf("gateway", "air"), handled.map { it.host })
  }
}
