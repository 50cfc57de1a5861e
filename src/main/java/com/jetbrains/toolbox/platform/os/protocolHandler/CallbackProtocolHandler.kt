package com.jetbrains.toolbox.platform.os.protocolHandler

import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import io.ktor.http.Parameters
import io.ktor.http.parseQueryString
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred

/**
 * Waits for a link back into the program (`<scheme>://toolbox/callback/<name>?...`), such as the
 * browser's return from a sign-in page, and hands its query parameters to the waiting caller.
 */
class CallbackProtocolHandler {
  private val waiting = ConcurrentHashMap<String, CompletableDeferred<Parameters>>()

  /** Runs [open] (which makes the other side call back), then suspends until the callback [name] comes. */
  suspend fun awaitCallback(name: String, open: suspend () -> Unit): Parameters {
    val result = CompletableDeferred<Parameters>()
    waiting[name] = result
    try {
      open()
      return result.await()
    } finally {
      waiting.remove(name, result)
    }
  }

  private fun nameOf(uri: URI): String? =
    uri.path?.trim('/')?.takeIf { uri.host == "toolbox" && it.startsWith("callback/") }?.removePrefix("callback/")

  /** The link handler that completes the waiting callbacks. */
  class Impl(private val handler: CallbackProtocolHandler) : ProtocolHandler {
    override suspend fun canHandle(uri: URI): Boolean = handler.nameOf(uri)?.let { handler.waiting.containsKey(it) } == true

    override suspend fun handle(uri: URI) {
      val name = handler.nameOf(uri) ?: return
      handler.waiting[name]?.complete(parseQueryString(uri.rawQuery ?: ""))
    }
  }
}
