// Stand-in for the AI gateway's LLM service, which cannot be had here: a small server on this machine that speaks
// the JSON of the gateway client stand-in (`llm/profiles`, `llm/chat` with one event a line). Its one model answers a
// user's message with that message's words, calls a function the request offers when the message names it, and
// answers a function's result with that result. The program reaches it through its `ai_gateway_url` setting or an
// organisation's AI service address.
package ai.grazie.api.gateway.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class LocalAiGateway(port: Int = 0) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

  /** Where the gateway answers: the address to put in the program's setting. */
  val url: String get() = "http://localhost:${server.address.port}"

  init {
    server.createContext("/llm/profiles") { exchange -> answer(exchange) { profiles() } }
    server.createContext("/llm/chat") { exchange -> answer(exchange) { chat(Json.parseToJsonElement(it).jsonObject) } }
    server.start()
  }

  private fun answer(exchange: HttpExchange, body: (String) -> String) {
    try {
      val request = exchange.requestBody.readBytes().decodeToString()
      val authorized = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").isNotBlank()
      val (status, text) = if (authorized) 200 to body(request) else 401 to "No access token"
      val bytes = text.encodeToByteArray()
      exchange.sendResponseHeaders(status, bytes.size.toLong())
      exchange.responseBody.write(bytes)
    } finally {
      exchange.close()
    }
  }

  private fun profiles(): String = buildJsonArray {
    add(buildJsonObject {
      put("id", "local")
      put("display", "Local model")
      putJsonObject("provider") { put("id", "local"); put("display", "This machine") }
    })
  }.toString()

  private fun chat(request: JsonObject): String {
    val last = request["messages"]!!.jsonArray.lastOrNull()?.jsonObject ?: return ""
    val role = last["role"]!!.jsonPrimitive.content
    val content = last["content"]!!.jsonPrimitive.content
    val functions = request["functions"]?.jsonArray.orEmpty().map { it.jsonObject["name"]!!.jsonPrimitive.content }
    val called = functions.firstOrNull { role == "user" && it in content }
    val events = when {
      called != null -> listOf(event("function") { put("name", called); put("id", "call-${request["messages"]!!.jsonArray.size}"); put("content", "{}") })
      role == "user" || role == "function_result" -> Regex("""\S+\s*""").findAll(content).map { word -> event("text") { put("content", word.value) } }.toList()
      else -> emptyList()
    }
    return events.joinToString("") { "$it\n" }
  }

  private fun event(type: String, fields: JsonObjectBuilder.() -> Unit) =
    buildJsonObject { put("type", type); fields() }

  override fun close() = server.stop(0)
}

/** Runs the stand-in on the port given (8087, the setting's default, when none is). */
fun main(args: Array<String>) {
  val gateway = LocalAiGateway(args.firstOrNull()?.toInt() ?: 8087)
  println("AI gateway stand-in at ${gateway.url}")
}
