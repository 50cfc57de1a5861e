// Stand-in for the usage statistics service, which cannot be had here: a small server on this machine for the
// program's `statistics_endpoint` setting (any path before `/1.0/...`). `/1.0/assistant?device=ID` answers the
// assistant document: a token issued to that device, whether the user must be asked, and the event groups (id and
// version) the service accepts, from `assistant.json` in its folder ({"prompt": false, "groups": {"<id>": "<version>"}}).
// `PUT /1.0/event-log` takes a report signed with its device's token and holding only accepted groups, writes it to
// the folder's `received/` and prints a line per report, so a user can read what arrived; it refuses anything else.
package servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class LocalStatisticsService(private val folder: File, port: Int = 0) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  private val random = SecureRandom()
  private val tokens = ConcurrentHashMap<String, String>()

  /** The value of the `statistics_endpoint` setting. */
  val url: String get() = "http://localhost:${server.address.port}/statistics"

  init {
    server.createContext("/") { exchange ->
      exchange.use {
        val path = it.requestURI.path
        when {
          path.endsWith("/1.0/assistant") && it.requestMethod == "GET" -> assistant(it)
          path.endsWith("/1.0/event-log") && it.requestMethod == "PUT" -> eventLog(it)
          else -> send(it, 404, null, "")
        }
      }
    }
    server.start()
  }

  /** Read again each time, so an edit applies to the next assistant or report. */
  private fun acceptedGroups(): Pair<Boolean, Map<String, String>> {
    val config = Json.parseToJsonElement(File(folder, "assistant.json").readText()).jsonObject
    val groups = config["groups"]?.jsonObject.orEmpty().mapValues { it.value.jsonPrimitive.content }
    return (config["prompt"]?.jsonPrimitive?.boolean ?: false) to groups
  }

  private fun assistant(exchange: HttpExchange) {
    val device = exchange.requestURI.rawQuery.orEmpty().split('&').map { it.split('=', limit = 2) }
      .firstOrNull { it[0] == "device" && it.size == 2 }?.let { URLDecoder.decode(it[1], Charsets.UTF_8) }
      ?: return send(exchange, 400, null, "No device")
    val token = tokens.getOrPut(device) { Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { random.nextBytes(it) }) }
    val (prompt, groups) = acceptedGroups()
    val groupElements = groups.entries.joinToString("") { (id, version) -> """<group id="${escapeMarkup(id)}" version="${escapeMarkup(version)}"/>""" }
    send(exchange, 200, null, """<assistant jwt="$token" prompt="$prompt">$groupElements</assistant>""")
  }

  private fun eventLog(exchange: HttpExchange) {
    val text = exchange.requestBody.readBytes().decodeToString()
    val report = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return send(exchange, 400, null, "Not a report")
    val device = report["device"]?.jsonPrimitive?.content
    if (device == null || tokens[device] == null || exchange.requestHeaders.getFirst("Authorization") != "Bearer ${tokens[device]}") {
      return send(exchange, 401, null, "Not signed with the device's token")
    }
    val accepted = acceptedGroups().second
    val events = report["records"]?.jsonArray.orEmpty().flatMap { it.jsonObject["events"]?.jsonArray.orEmpty() }.map { it.jsonObject }
    val groupOf = { event: JsonObject -> event["group"]!!.jsonObject.let { it["id"]!!.jsonPrimitive.content to it["version"]!!.jsonPrimitive.content } }
    val refused = events.map(groupOf).filter { (id, version) -> accepted[id] != version }
    if (events.isEmpty() || refused.isNotEmpty()) return send(exchange, 400, null, "Refused groups: ${refused.distinct()}")
    val received = File(folder, "received").apply { mkdirs() }
    val file = File(received, "${System.currentTimeMillis()}-$device.json").apply { writeText(text) }
    val counts = events.groupingBy { groupOf(it).first }.eachCount()
    println("report of ${events.size} events from device $device (${report["product"]?.jsonPrimitive?.content}) in ${file.name}: $counts")
    send(exchange, 200, null, "")
  }

  override fun close() = server.stop(0)
}

/** Runs the stand-in: `LocalStatisticsServiceKt PORT FOLDER` (the folder holds assistant.json). */
fun main(args: Array<String>) {
  require(args.size == 2) { "usage: LocalStatisticsServiceKt PORT FOLDER" }
  val service = LocalStatisticsService(File(args[1]), args[0].toInt())
  println("Statistics service stand-in at ${service.url}, reports go to ${File(args[1], "received").absolutePath}")
}
