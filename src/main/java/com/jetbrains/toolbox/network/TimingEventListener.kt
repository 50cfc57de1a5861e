/*
 * Turns OkHttp's events for one call into marks on one CallTiming: start, first request headers,
 * response headers with the status code, body start and end with the byte count, and the end of
 * the call.
 */
package com.jetbrains.toolbox.network

import java.io.IOException
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Response

/** Feeds the phases of one call (queue, request, body) into [timing]. */
internal class TimingEventListener(private val timing: CallTiming) : EventListener() {
    override fun callStart(call: Call) = timing.markCallStart()

    override fun requestHeadersStart(call: Call) = timing.markFirstRealCall()

    override fun responseHeadersEnd(call: Call, response: Response) = timing.markHeadersEnd(response.code)

    override fun responseBodyStart(call: Call) = timing.markBodyStart()

    override fun responseBodyEnd(call: Call, byteCount: Long) = timing.markBodyEnd(byteCount)

    override fun callEnd(call: Call) = timing.markCallEnd()

    /**
     * A call that fails or is canceled gets the same end mark as one that finishes normally.
     */
    override fun callFailed(call: Call, ioe: IOException) = timing.markCallEnd()

    override fun canceled(call: Call) = timing.markCallEnd()
}
