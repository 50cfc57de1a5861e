// Stand-in for the AI gateway, which cannot be had here: a small server on this machine that speaks the JSON of the
// gateway client stand-in. `auth/v2/access` exchanges an account's ID token and licence id for an access token (a JWT
// with the account's subject and an hour's expiry) and `auth/v2/refresh` gives a fresh one for a token it issued; it
// issues a token to whoever asks with an ID token and a licence id, the licence check being the program's.
// `llm/profiles`, `llm/chat` (one event a line): its one model answers a user's message with that message's words,
// calls a function the request offers when the message names it, and answers a function's result with that result.
// `indexing/v1/upload`, `finish`, `cancel`: a revision's files are kept until it is finished, then counted as
// clusters, those whose content it had not indexed before as new ones. The program reaches it through its
// `ai_gateway_url` setting or an organisation's AI service address.
package ai.grazie.api.gateway.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class LocalAiGateway(port: Int = 0) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

  /** Where the gateway answers: the address to put in the program's setting. */
  val url: String get() = "http://localhost:${server.address.port}"

  /** The access tokens it issued, with the subject and licence id each was issued for. */
  private val issued = ConcurrentHashMap<String, Pair<String, String>>()

  /** The files uploaded per revision being indexed, and the contents of every file indexed so far. */
  private val uploads = ConcurrentHashMap<String, MutableMap<String, String>>()
  private val indexed = ConcurrentHashMap.newKeySet<String>()

  private class Refused(val status: Int, message: String) : Exception(message)

  init {
    server.createContext("/auth/v2/access") { exchange -> answer(exchange, tokenNeeded = false) { access(Json.parseToJsonElement(it).jsonObject) } }
    server.createContext("/auth/v2/refresh") { exchange -> answer(exchange) { refresh(bearer(exchange)) } }
    server.createContext("/llm/profiles") { exchange -> answer(exchange) { profiles() } }
    server.createContext("/llm/chat") { exchange -> answer(exchange) { chat(Json.parseToJsonElement(it).jsonObject) } }
    server.createContext("/indexing/v1/upload") { exchange -> answer(exchange) { upload(Json.parseToJsonElement(it).jsonObject) } }
    server.createContext("/indexing/v1/finish") { exchange -> answer(exchange) { finish(revision(it)) } }
    server.createContext("/indexing/v1/cancel") { exchange -> answer(exchange) { uploads.remove(revision(it)); "" } }
    server.start()
  }

  private fun bearer(exchange: HttpExchange) = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")

  private fun answer(exchange: HttpExchange, tokenNeeded: Boolean = true, body: (String) -> String) {
    try {
      val request = exchange.requestBody.readBytes().decodeToString()
      val authorized = !tokenNeeded || bearer(exchange).isNotBlank()
      val (status, text) = if (!authorized) 401 to "No access token"
        else try { 200 to body(request) } catch (e: Refused) { e.status to e.message.orEmpty() }
      val bytes = text.encodeToByteArray()
      exchange.sendResponseHeaders(status, bytes.size.toLong())
      exchange.responseBody.write(bytes)
    } finally {
      exchange.close()
    }
  }

  private fun access(request: JsonObject): String {
    val idToken = request["idToken"]?.jsonPrimitive?.contentOrNull.orEmpty()
    val licenseId = request["licenseId"]?.jsonPrimitive?.contentOrNull.orEmpty()
    val subject = runCatching { claims(idToken)["sub"]!!.jsonPrimitive.content }.getOrNull()
    if (subject == null || licenseId.isBlank()) throw Refused(400, "An ID token with a subject and a licence id are needed")
    return tokenAnswer(subject, licenseId)
  }

  private fun refresh(token: String): String {
    val (subject, licenseId) = issued[token] ?: throw Refused(401, "Not a token of this gateway")
    return tokenAnswer(subject, licenseId)
  }

  private fun tokenAnswer(subject: String, licenseId: String): String {
    val encoder = Base64.getUrlEncoder().withoutPadding()
    val header = encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".encodeToByteArray())
    val claims = buildJsonObject {
      put("sub", subject)
      put("licenseId", licenseId)
      put("jti", UUID.randomUUID().toString())
      put("exp", System.currentTimeMillis() / 1000 + 3600)
    }
    val token = "$header.${encoder.encodeToString(claims.toString().encodeToByteArray())}."
    issued[token] = subject to licenseId
    return buildJsonObject { put("token", token) }.toString()
  }

  private fun claims(jwt: String): JsonObject =
    Json.parseToJsonElement(Base64.getUrlDecoder().decode(jwt.split('.')[1]).decodeToString()).jsonObject

  private fun revision(request: String) = Json.parseToJsonElement(request).jsonObject["revision"]!!.jsonPrimitive.content

  private fun upload(request: JsonObject): String {
    val files = uploads.computeIfAbsent(request["revision"]!!.jsonPrimitive.content) { ConcurrentHashMap() }
    request["files"]!!.jsonArray.forEach { files[it.jsonObject["path"]!!.jsonPrimitive.content] = it.jsonObject["content"]!!.jsonPrimitive.content }
    return ""
  }

  private fun finish(revision: String): String {
    val files = uploads.remove(revision) ?: throw Refused(404, "No files uploaded for $revision")
    val new = files.values.count { indexed.add(it) }
    return buildJsonObject { put("totalClusters", files.size); put("processedNewClusters", new) }.toString()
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
