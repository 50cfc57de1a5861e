package com.jetbrains.toolbox.api.core.auth

/** How a request body is encoded. */
enum class ContentType(val mimeType: String) {
    JSON("application/json"),
    FORM_URL_ENCODED("application/x-www-form-urlencoded"),
}

/** The token request that exchanges a refresh token for new tokens. */
interface RefreshConfiguration {
    val refreshUrl: String
    /** Sent besides the refresh token. */
    val parameters: Map<String, String>
    /** A fixed Authorization header of the request, or null. */
    val authorization: String?
    val contentType: ContentType
}
