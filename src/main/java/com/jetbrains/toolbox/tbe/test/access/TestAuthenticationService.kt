/*
 * Signs in to an account with an email and password by stepping through an OAuth
 * authorization-code login with PKCE, and returns the issued token wrapped as an account token.
 * The public fetchToken runs the whole chain inside withRetry: it builds a fresh verifier,
 * challenge and state, walks each redirect by hand, posts the password, reads the authorization
 * code from the session and exchanges it at the token URL. The cookie jar and the companion header
 * map carry state between steps. The XSRF cookie is copied into a header that later requests send,
 * so the steps must run in the order shown.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.common.io.callTimeout
import com.jetbrains.toolbox.common.io.connectTimeout
import com.jetbrains.toolbox.common.io.readTimeout
import java.net.URI
import java.security.MessageDigest
import kotlin.io.encoding.Base64
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.uuid.Uuid
import kotlinx.datetime.Clock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.Headers.Companion.toHeaders
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.tinylog.kotlin.Logger

class TestAuthenticationService(private val environment: Environment = Environment.PRODUCTION) {
  // Keeps the received cookies so the XSRF token can be read later in the flow
  private val cookieJar = object : CookieJar {
    // Holds every cookie received during the flow; withRetry empties it before the attempts start,
    // not between them.
    val cookies = mutableListOf<Cookie>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
      // A cookie replaces the stored one of the same name, so a stale one is neither sent nor read.
      this.cookies.removeAll { old -> cookies.any { it.name == old.name } }
      this.cookies.addAll(cookies)
    }

    // Returns all stored cookies for any URL, without filtering by host or path, so the token
    // endpoint receives them too.
    override fun loadForRequest(url: HttpUrl): List<Cookie> = cookies
  }

  /**
   * Each entry pairs an auth host, given without a scheme, with a token URL and a client id sent
   * in both the login and token requests.
   */
  enum class Environment(val authHost: String, val tokenUrl: String, val clientId: String) {
    STAGING("auth.staging.example",
            "https://oauth.staging.example/oauth2/token", "STAGING_CLIENT_ID"),

    PRODUCTION("auth.example", "https://oauth.example/oauth2/token", "PRODUCTION_CLIENT_ID");

    val httpsAuthHost: String
      get() = "https://${authHost}"
  }

  /**
   * Redirects are not followed automatically, so every hop can be validated and its Location
   * header read; each timeout is five seconds.
   */
  private val client: OkHttpClient = OkHttpClient.Builder()
    .followRedirects(false)
    .connectTimeout(5.toDuration(DurationUnit.SECONDS))
    .callTimeout(5.toDuration(DurationUnit.SECONDS))
    .readTimeout(5.toDuration(DurationUnit.SECONDS))
    .cookieJar(cookieJar)
    .build()

  companion object {
    // Lives in the companion object, so every instance shares it; it only ever holds the
    // X-Xsrf-Token header once the session page has set it.
    private val headers = mutableMapOf<String, String>()
  }

  /**
   * Opens the authorize step; a successful reply is a redirect whose Location starts the chain of
   * hops.
   */
  private fun loginRequest(context: AuthContext): Response {
    val httpUrl = HttpUrl.Builder()
      .scheme("https")
      .host(environment.authHost)
      .addPathSegment("oauth")
      .addPathSegment("login")
      .addQueryParameter("code_challenge", context.codeChallenge)
      .addQueryParameter("code_challenge_method", "S256")
      .addQueryParameter("client_id", context.clientId)
      .addQueryParameter("redirect_uri", "jetbrains://toolbox/jba/auth")
      .addQueryParameter("scope", context.scope.joinToString(" "))
      .addQueryParameter("state", context.state)
      .build()

    val request = Request.Builder().url(httpUrl).build()

    return client.newCall(request).execute()
  }

  /**
   * Posts the credentials as JSON to the password endpoint of the given session, sending the XSRF
   * header; the reply body carries returnTo.
   */
  private fun authWithPassword(
    authSessionId: String,
    authRequest: AuthRequest,
  ): Response {
    val url = HttpUrl.Builder()
      .scheme("https")
      .host(environment.authHost)
      .addPathSegment("api")
      .addPathSegment("auth")
      .addPathSegment("sessions")
      .addPathSegment(authSessionId)
      .addPathSegment("password")
      .build()

    val jsonBody = buildJsonObject {
      put("email", authRequest.email)
      put("password", authRequest.password)
    }.toString()

    val body = jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType())

    val request = Request.Builder()
      .url(url)
      .method("POST", body)
      .headers(headers.toHeaders())
      .build()

    Logger.info("Calling ${request.method} ${request.url}")
    return client.newCall(request).execute()
  }

  private fun getSession(authSessionId: String): Response {
    val url = HttpUrl.Builder()
      .scheme("https")
      .host(environment.authHost)
      .addPathSegment("api")
      .addPathSegment("auth")
      .addPathSegment("sessions")
      .addPathSegment(authSessionId)
      .build()

    val request = Request.Builder()
      .url(url)
      .get()
      .headers(headers.toHeaders())
      .build()

    return client.newCall(request).execute()
  }

  /**
   * Reads the body once, so the response cannot be read again afterwards.
   */
  private fun buildTokenEntity(response: Response): JetBrainsAccountSecureToken {
    val token = jsonx.run {
      val tokenJson = parseToJsonElement(response.body!!.string()).jsonObject
      Logger.info("Fetched token")

      decodeFromJsonElement(OAuth2Token.serializer(), tokenJson).run {
        val expirationNow = Clock.System.now()
        // Turns a relative lifetime into an absolute one, for example an expiresIn of one hour
        // fetched at 10:00 gives expiresAt 11:00; with no expiresIn, expiresAt becomes null.
        copy(expiresAt = expiresIn?.let { expirationNow.plus(it) })
      }
    }

    return JetBrainsAccountSecureToken(token)
  }

  private fun followRedirect(redirectUrl: String): Response {
    val req = Request.Builder()
      .headers(headers.toHeaders())
      .url(redirectUrl)
      .build()

    return client.newCall(req).execute()
  }

  /**
   * A new state is made on each attempt, but the verifier, and so the challenge, stays the same.
   */
  private fun createContext(authRequest: AuthRequest): AuthContext {
    // Fixed PKCE code verifier
    val codeVerifier = "minimum64bytesminimum64bytesminimum64bytesminimum64bytesminimum6"
    val codeChallenge = MessageDigest
      .getInstance("SHA-256")
      .run {
        update(codeVerifier.toByteArray())
        // A SHA-256 digest is 32 bytes, so the unpadded URL-safe Base64 challenge is always 43
        // characters.
        Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT).encode(digest())
      }
    val state = Uuid.random().toString()

    return AuthContext(
      codeVerifier = codeVerifier,
      codeChallenge = codeChallenge,
      state = state,
      clientId = environment.clientId,
      scope = authRequest.scope
    )
  }

  /**
   * Accepts any 2xx and also 302 and 303; any other code throws, with both header sets and the
   * body in the message, which also consumes the body.
   */
  private fun Response.validateResponse() {
    if (!this.isSuccessful && code != 302 && code != 303) {
      error("Failed request:  ${request.method} ${request.url}\n ${request.headers};\n" +
            "response was: $code\n $headers;\n${body?.string()}")
    }
  }

  private fun Response.getLocationHeader(): String {
    return requireNotNull(header("Location")) { "Location header is missing" }
  }

  private fun Response.getReturnTo(): String {
    // Takes the JSON value's text and strips the quotes around it, so "\"/x\"" becomes /x; reading
    // the body means this can run only once per response.
    return jsonx.parseToJsonElement(body!!.string()).jsonObject.run {
      Logger.info("Fetching returnTo: $this")
      get("returnTo")?.toString()?.removeSurrounding("\"") ?: error("returnTo is missing in response")
    }
  }

  private fun fetchToken(authRequest: AuthRequest, context: AuthContext, code: String): Response {
    // addEncoded sends values as given, without percent-encoding them, so the code and state must
    // already be form-safe.
    val body = FormBody.Builder()
      .addEncoded("grant_type", "authorization_code")
      .addEncoded("client_id", context.clientId)
      .addEncoded("code", code)
      .addEncoded("redirect_uri", "jetbrains://toolbox/jba/auth")
      .addEncoded("code_verifier", context.codeVerifier)
      .addEncoded("state", context.state)
      .build()

    val request = Request.Builder()
      .url(environment.tokenUrl)
      .post(body)
      .build()

    return client.newCall(request).execute()
  }

  /**
   * Any throwable, including the null assertions in the flow, makes the block run again, up to the
   * given number of times.
   */
  private fun withRetry(times: Int = 3, block: () -> JetBrainsAccountSecureToken): JetBrainsAccountSecureToken {
    headers.clear()
    cookieJar.cookies.clear()

    var lastException: Throwable? = null
    // attempt counts from zero, so with the default of 3 the log shows 0/3, 1/3 and 2/3.
    repeat(times) { attempt ->
      try {
        return block()
      }
      catch (e: Throwable) {
        lastException = e
        Logger.warn(e, "Failed to fetch token. Attempt $attempt/$times")
      }
    }

    // The elvis branch is reached only when times is zero or less, because a failed attempt always
    // stores its exception.
    throw lastException ?: error("All attempts failed but not exception was caught")
  }

  fun fetchToken(authRequest: AuthRequest): JetBrainsAccountSecureToken {
    return withRetry  {
      val context = createContext(authRequest)
      val location = loginRequest(context).use { response ->
        response.validateResponse()
        response.getLocationHeader()
      }

      val location2 = followRedirect(location).use { response ->
        response.validateResponse()
        response.getLocationHeader()
      }

      val location3 = followRedirect(location2).use { response ->
        response.validateResponse()
        response.getLocationHeader()
      }

      val location4 = followRedirect(location3).use { response ->
        response.validateResponse()
        response.getLocationHeader()
      }

      // The fourth Location is a path with a query, which is why it is later joined to
      // httpsAuthHost before being requested.
      val authSessionId = requireNotNull(URI(location4)
        .parseQuery()["authSessionId"]) { "Error authSessionId is missing" }

      followRedirect(environment.httpsAuthHost + location4).use { response ->
        cookieJar.cookies.firstOrNull { it.name == "_st-JBA" }?.let {
          headers += "X-Xsrf-Token" to it.value
        }
        response.validateResponse()
      }

      // Runs after the header is set, so the password post carries the XSRF token.
      val returnTo = authWithPassword(authSessionId, authRequest).use { response ->
        response.validateResponse()
        response.getReturnTo()
      }

      val location6 = followRedirect(environment.httpsAuthHost + returnTo).use { response ->
        response.validateResponse()
        response.getLocationHeader()
      }

      val location7 = followRedirect(location6).use { response ->
        response.validateResponse()
        response.getLocationHeader()
      }

      val location8 = followRedirect(location7).use { response ->
        response.validateResponse()
        response.getLocationHeader()
      }

      // Only the query of the fourth hop after the password step is kept; if authSessionId is
      // absent, the assertion below throws and the attempt is retried.
      val authSessionId2 = followRedirect(location8).use { response ->
        response.validateResponse()
        URI(response.getLocationHeader()).parseQuery()["authSessionId"]
      }

      // The session's returnTo is a URL whose query carries the authorization code.
      val code = getSession(authSessionId2!!).use { response ->
        response.validateResponse()
        URI(response.getReturnTo()).parseQuery()["code"]
      }

      // Sends the verifier whose challenge went out in the login request, tying the code to this
      // context.
      fetchToken(authRequest, context, code!!).use { response ->
        response.validateResponse()
        buildTokenEntity(response)
      }
    }
  }
}
