package com.jetbrains.toolbox.webserver

import fi.iki.elonen.NanoHTTPD

/** The program's small HTTP server on localhost, which web pages ask about installed tools. */
interface Webserver

/** Serves requests that the built-in routes do not; null when the request is not this extension's. */
fun interface WebserverExtension {
    fun tryProcessSession(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response?
}
