// Stand-in for the account service (the sign-in service is not rebuilt): a small server on this machine that signs
// in the users of a JSON file, for the program's `jetbrains_account.oauth_url` setting.
// The OAuth code flow with PKCE as the program runs it: `/oauth/login` (the browser's page: a user and password
// form, then a redirect with code and state to the program's `jetbrains://` callback, or to `/oauth/manual`, which
// shows the token to paste), `/oauth/token` (the authorization_code grant, checked against the code's client,
// redirect URI and S256 challenge, and the refresh_token grant), an id token with the user's name and e-mail, and
// `/api/licenses`, which always refuses (no licence is issued here). It refuses a wrong user, password, code or verifier.
//
// The file: {"client_id": "...", "token_lifetime_seconds": 3600, "users": [{"login": "...", "password": "...",
// "name": "...", "email": "..."}]}
package servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class LocalAccountServer(private val usersFile: File, port: Int = 0) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  private val random = SecureRandom()
  private val signingKey = ByteArray(32).also { random.nextBytes(it) }

  private class Grant(val login: String, val clientId: String, val redirectUri: String, val challenge: String, val until: Long)

  private val codes = ConcurrentHashMap<String, Grant>()
  private val refreshTokens = ConcurrentHashMap<String, Pair<String, String>>()

  /** Where the service answers: the value of the `jetbrains_account.oauth_url` setting. */
  val url: String get() = "http://localhost:${server.address.port}"

  init {
    server.createContext("/oauth/login") { exchange -> exchange.use { authorize(it) } }
    server.createContext("/oauth/manual") { exchange -> exchange.use { manual(it) } }
    server.createContext("/oauth/token") { exchange -> exchange.use { token(it) } }
    server.createContext("/api/licenses") { exchange -> exchange.use { licenses(it) } }
    server.start()
  }

  /** Read again on each request, so an edit of the file applies to the next sign-in or licence list. */
  private fun config(): JsonObject = Json.parseToJsonElement(usersFile.readText()).jsonObject

  private fun users() = config()["users"]!!.jsonArray.map { it.jsonObject }

  private fun JsonObject.text(key: String) = get(key)?.jsonPrimitive?.content

  private fun authorize(exchange: HttpExchange) {
    val query = parameters(exchange.requestURI.rawQuery)
    val redirectUri = query["redirect_uri"]
    val valid = query["client_id"] == config().text("client_id") && query["response_type"] == "code" &&
      query["code_challenge_method"] == "S256" && !query["code_challenge"].isNullOrEmpty() && !redirectUri.isNullOrEmpty()
    if (!valid) return send(exchange, 400, "text/plain", "Not an authorization request of a known client with a S256 code challenge")
    val user = users().firstOrNull { it.text("login") == query["login"] && it.text("password") == query["password"] }
    if (user == null) return send(exchange, if (query.containsKey("login")) 401 else 200, "text/html", loginForm(query))
    val code = randomToken()
    codes[code] = Grant(user.text("login")!!, query["client_id"]!!, redirectUri!!, query["code_challenge"]!!, System.currentTimeMillis() + 600_000)
    val location = redirectUri + (if ('?' in redirectUri) "&" else "?") + "code=${encode(code)}" + (query["state"]?.let { "&state=${encode(it)}" } ?: "")
    exchange.responseHeaders.set("Location", location)
    send(exchange, 302, "text/plain", "Signed in as ${user.text("login")}. Hand this link to the program (start it again with it): $location\n")
  }

  private fun loginForm(query: Map<String, String>): String {
    val hidden = query.filterKeys { it != "login" && it != "password" }.entries.joinToString("") { (key, value) ->
      """<input type="hidden" name="${escapeMarkup(key)}" value="${escapeMarkup(value)}">"""
    }
    val refused = if (query.containsKey("login")) "<p>Wrong user or password.</p>" else ""
    return """<html><body><form method="get" action="/oauth/login">$hidden$refused""" +
      """<p>User <input name="login"></p><p>Password <input name="password" type="password"></p>""" +
      """<p><input type="submit" value="Sign in"></p></form></body></html>"""
  }

  /** The page of a manual sign-in: the token that the program's "authorization token" field takes. */
  private fun manual(exchange: HttpExchange) {
    val query = parameters(exchange.requestURI.rawQuery)
    val code = query["code"] ?: return send(exchange, 400, "text/plain", "No code")
    val response = buildJsonObject { query["state"]?.let { put("state", it) }; put("code", code) }
    send(exchange, 200, "text/plain", Base64.getEncoder().encodeToString(response.toString().toByteArray()) + "\n")
  }

  private fun token(exchange: HttpExchange) {
    val form = parameters(exchange.requestBody.readBytes().decodeToString())
    val clientId = form["client_id"]
    val login = when (form["grant_type"]) {
      "authorization_code" -> codes.remove(form["code"] ?: "")?.takeIf { grant ->
        grant.clientId == clientId && grant.redirectUri == form["redirect_uri"] && grant.until > System.currentTimeMillis() &&
          grant.challenge == form["code_verifier"]?.let { s256(it) }
      }?.login
      "refresh_token" -> refreshTokens[form["refresh_token"] ?: ""]?.takeIf { it.second == clientId }?.first
      else -> null
    }
    val user = users().firstOrNull { it.text("login") == login }
    if (login == null || user == null) return send(exchange, 400, "application/json", """{"error":"invalid_grant"}""")
    val lifetime = config()["token_lifetime_seconds"]?.jsonPrimitive?.int ?: 3600
    val refreshToken = form["refresh_token"] ?: randomToken().also { refreshTokens[it] = login to clientId!! }
    println("${form["grant_type"]}: tokens for $login")
    send(exchange, 200, "application/json", buildJsonObject {
      put("access_token", randomToken())
      put("token_type", "Bearer")
      put("expires_in", lifetime)
      put("refresh_token", refreshToken)
      put("id_token", idToken(user))
    }.toString())
  }

  /** The licence list: a licence server's stand-in issues no licence, so it refuses every request for one. */
  private fun licenses(exchange: HttpExchange) = send(exchange, 403, "text/plain", "This stand-in issues no licences")

  /** An OpenID Connect id token (a JWT signed with this run's key) naming the user. */
  private fun idToken(user: JsonObject): String {
    val encoder = Base64.getUrlEncoder().withoutPadding()
    val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
    val payload = encoder.encodeToString(buildJsonObject {
      put("sub", user.text("login"))
      put("jbaLogin", user.text("login"))
      put("fullName", user.text("name"))
      put("email", user.text("email"))
    }.toString().toByteArray())
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }
    return "$header.$payload." + encoder.encodeToString(mac.doFinal("$header.$payload".toByteArray()))
  }

  private fun s256(verifier: String) =
    Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

  private fun randomToken() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { random.nextBytes(it) })

  private fun parameters(text: String?): Map<String, String> = text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
    val (key, value) = (it.split('=', limit = 2) + "").take(2)
    URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
  }

  private fun encode(text: String) = URLEncoder.encode(text, Charsets.UTF_8)

  override fun close() = server.stop(0)
}

/** Runs the stand-in: `LocalAccountServerKt PORT USERS_JSON`. */
fun main(args: Array<String>) {
  require(args.size == 2) { "usage: LocalAccountServerKt PORT USERS_JSON" }
  val server = LocalAccountServer(File(args[1]), args[0].toInt())
  println("Account service stand-in at ${server.url}, users from ${File(args[1]).absolutePath}")
}
