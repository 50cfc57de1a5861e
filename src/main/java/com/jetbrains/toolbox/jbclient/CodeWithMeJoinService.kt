package com.jetbrains.toolbox.jbclient

import java.net.URI

/** Joins Code With Me sessions in a thin client. */
interface CodeWithMeJoinService {
    /** Joins through a `jetbrains://client/code-with-me/join?...` link. */
    suspend fun join(joinLink: URI)

    /** Joins the session [sessionId] of the server at [baseUrl], signed in with [authorization]. */
    suspend fun joinCwme(baseUrl: String, authorization: String, sessionId: String)
}
