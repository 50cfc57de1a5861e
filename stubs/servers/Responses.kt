// What the local servers in this folder share: how they answer a request and escape text put into markup.
package servers

import com.sun.net.httpserver.HttpExchange

/** Answers with [status] and [body] (an empty body is sent as none); [type], when given, is the Content-Type. */
internal fun send(exchange: HttpExchange, status: Int, type: String?, body: String) {
  val bytes = body.toByteArray()
  type?.let { exchange.responseHeaders.set("Content-Type", "$it; charset=utf-8") }
  exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
  exchange.responseBody.write(bytes)
}

/** [text] as an HTML or XML attribute value. */
internal fun escapeMarkup(text: String) = text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
