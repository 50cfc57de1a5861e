package com.jetbrains.toolbox.platform.oauth.client

import io.ktor.http.Parameters
import io.ktor.http.Url

/** Where the authorization server sends the user back: [url], and a wait for that request's parameters. */
interface OAuthCallback {
    val url: Url

    /** Opens [authUrl] for the user and returns the parameters the server sent back to [url]. */
    suspend fun awaitCallback(authUrl: Url): Parameters
}
