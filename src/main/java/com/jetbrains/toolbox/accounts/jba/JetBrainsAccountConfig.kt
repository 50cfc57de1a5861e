package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.common.jsonx
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import java.util.Base64

object JBAConstants {
    // Placeholders: the internal setting "jetbrains_account" points them at the account server in use.
    const val JBA_BASE_URL = "https://account.example"
    const val JBA_OAUTH_CLIENT_ID = "toolbox"
    const val JBA_CONFIG_URL = "https://config.account.example"
}

/** The OAuth endpoints of the account server. */
data class JBAAuthUrls(
    val authUrl: String,
    val tokenUrl: String,
    val signupUrl: String,
    val manualRedirectUri: String,
) {
    constructor(jbaBaseUrl: String) : this(
        authUrl = "$jbaBaseUrl/oauth/login",
        tokenUrl = "$jbaBaseUrl/oauth/token",
        signupUrl = "$jbaBaseUrl/signup",
        manualRedirectUri = "$jbaBaseUrl/oauth/manual",
    )
}

/** Where the JetBrains Account lives and which OAuth client the program is there. */
class JetBrainsAccountConfig(
    val jbaBaseUrl: String = JBAConstants.JBA_BASE_URL,
    val oAuthClientId: String = JBAConstants.JBA_OAUTH_CLIENT_ID,
    val JBAConfigUrl: String = JBAConstants.JBA_CONFIG_URL,
) {
    private val _urls = MutableStateFlow(JBAAuthUrls(jbaBaseUrl))
    val urls: StateFlow<JBAAuthUrls> = _urls
}

/** The claims of a JetBrains Account id token that the program reads. */
@Serializable
data class JbaIdToken(
    val sub: String,
    val accountId: String? = null,
    val accountUid: String? = null,
    val fullName: String? = null,
    val jbaLogin: String? = null,
    val email: String? = null,
    val linkedEmails: List<String>? = null,
)

/** Decodes the payload of an OpenID Connect id token (a JWT); the signature was checked by the token endpoint's TLS. */
fun String.parseOIDCToken(): JbaIdToken {
    val parts = split('.')
    require(parts.size >= 2) { "Not a JWT" }
    val payload = String(Base64.getUrlDecoder().decode(parts[1].trimEnd('=')), Charsets.UTF_8)
    return jsonx.decodeFromString(JbaIdToken.serializer(), payload)
}
