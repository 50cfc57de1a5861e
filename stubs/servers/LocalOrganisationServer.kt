// Stand-in for an organisation's server (IDE Services), which cannot be had here: a small server on this machine
// that answers what the program's organisation code asks, from a JSON file of the organisation's configuration.
// `/api/machine-config` is both the join config that an invitation link names
// (jetbrains://toolbox/enterprise/config?url=http://localhost:PORT/api/machine-config) and the machine config the
// program fetches again from the server; it names this server, as the request reached it, as the server URL.
// `/api/tools` (tools allowed and denied, feeds), `/api/tools/settings` (each asked tool build with the settings the
// file gives its tool id, the tools installed on every machine, the services), `/api/feature-flags`,
// `/api/toolbox/version` (the lowest program version allowed) and `/api/unauthorized-config`. Its sign-in is not
// rebuilt: the program's code names no sign-in address of the server (its strings are hidden).
//
// The file: {"machineConfig": {"companyName": "...", ...}, "tools": {"tools": [{"toolId": "...", "from": "...",
// "to": "..."}], "disallowedTools": [...], "feeds": [...]}, "toolSettings": {"<toolId>": {"vmOptions": ...,
// "toolboxSettings": ..., ...}}, "autoInstalledTools": [...], "services": [{"type": "ai", "url": "..."}],
// "featureFlags": {"<id>": true}, "minSupportedVersion": "...", "disableBlockingAuthorization": false}
package servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class LocalOrganisationServer(private val configFile: File, port: Int = 0) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

  /** The server's URL, which the machine config names. */
  val url: String get() = "http://localhost:${server.address.port}"

  init {
    route("/api/machine-config") { exchange, config -> machineConfig(exchange, config) }
    route("/api/tools") { exchange, config ->
      if (exchange.requestURI.path.trimEnd('/') == "/api/tools/settings") settings(exchange, config) else config["tools"] ?: JsonObject(emptyMap())
    }
    route("/api/feature-flags") { _, config ->
      buildJsonObject {
        put("items", buildJsonArray {
          config["featureFlags"]?.jsonObject?.forEach { (id, enabled) -> add(buildJsonObject { put("id", id); put("enabled", enabled) }) }
        })
      }
    }
    route("/api/toolbox/version") { _, config -> config["minSupportedVersion"]?.let { buildJsonObject { put("minSupportedVersion", it) } } }
    route("/api/unauthorized-config") { _, config ->
      buildJsonObject { put("disableBlockingAuthorization", config["disableBlockingAuthorization"]?.jsonPrimitive?.boolean ?: false) }
    }
    server.start()
  }

  /** Answers [path] with what [answer] makes of the request and the file, read again each time; null is a 404. */
  private fun route(path: String, answer: (HttpExchange, JsonObject) -> JsonElement?) {
    server.createContext(path) { exchange ->
      exchange.use {
        println("${it.requestMethod} ${it.requestURI}")
        val body = answer(it, Json.parseToJsonElement(configFile.readText()).jsonObject)
        send(it, if (body == null) 404 else 200, "application/json", body?.toString().orEmpty())
      }
    }
  }

  private fun machineConfig(exchange: HttpExchange, config: JsonObject): JsonObject {
    val fields = config["machineConfig"]?.jsonObject ?: JsonObject(emptyMap())
    val ownUrl = "http://${exchange.requestHeaders.getFirst("Host") ?: "localhost:${server.address.port}"}"
    return JsonObject(mapOf("tbeServerUrl" to JsonPrimitive(ownUrl)) + fields)
  }

  /** The settings of each tool build the request names, from the file's entry for its tool id. */
  private fun settings(exchange: HttpExchange, config: JsonObject): JsonObject {
    val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
    val toolSettings = config["toolSettings"]?.jsonObject ?: JsonObject(emptyMap())
    val tools = request["tools"]?.jsonArray.orEmpty().map { it.jsonObject }.mapNotNull { asked ->
      val settings = toolSettings[asked["toolId"]!!.jsonPrimitive.content]?.jsonObject ?: return@mapNotNull null
      JsonObject(settings + asked.filterKeys { it == "toolId" || it == "build" || it == "ideMode" })
    }
    return buildJsonObject {
      put("tools", JsonArray(tools))
      put("autoInstalledTools", config["autoInstalledTools"] ?: JsonArray(emptyList()))
      put("services", config["services"] ?: JsonArray(emptyList()))
    }
  }

  override fun close() = server.stop(0)
}

/** Runs the stand-in: `LocalOrganisationServerKt PORT ORGANISATION_JSON`. */
fun main(args: Array<String>) {
  require(args.size == 2) { "usage: LocalOrganisationServerKt PORT ORGANISATION_JSON" }
  val server = LocalOrganisationServer(File(args[1]), args[0].toInt())
  println("Organisation server stand-in at ${server.url}; join link: jetbrains://toolbox/enterprise/config?url=${server.url}/api/machine-config")
}
