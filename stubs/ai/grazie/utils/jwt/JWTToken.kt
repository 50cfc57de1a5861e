// Stand-in for the AI gateway client library, written from the program's calls: reads the claims of a
// JSON Web Token (the signature is the issuer's to check, not the holder's).
package ai.grazie.utils.jwt

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class JWTToken(val token: String) {
  class Timestamp(val millis: Long)

  private val claims = token.split('.').getOrNull(1)
    ?.let { Json.parseToJsonElement(Base64.getUrlDecoder().decode(it.trimEnd('=')).decodeToString()).jsonObject }
    ?: throw IllegalArgumentException("Not a JWT")

  /** The "exp" claim; throws when the token has none. */
  val expiration: Timestamp
    get() = Timestamp((claims["exp"] ?: throw IllegalStateException("The token has no expiration")).jsonPrimitive.long * 1000)
}
