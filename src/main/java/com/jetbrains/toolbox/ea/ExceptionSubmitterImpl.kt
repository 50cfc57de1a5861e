/*
 * Sends one exception report as a form POST to the report URL taken from the current settings, and
 * returns the integer id that the server answers with, or null. submit builds the request on the
 * caller's context and then runs the call on the IO dispatcher. createBody gathers the system,
 * product and exception fields. Its form is wrapped by gzip before posting, and the request also
 * carries a gzip Content-Encoding header.
 */
package com.jetbrains.toolbox.ea

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.majorVersion
import com.jetbrains.toolbox.minorVersion
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.RequestBody
import java.io.IOException
import org.tinylog.kotlin.Logger

internal class ExceptionSubmitterImpl(
    private val deviceId: String,
    private val downloadManager: DownloadManager,
    private val euaConfig: EuaConfig,
    private val settingsManager: SettingsManager,
): ExceptionSubmitter {

    /**
     * Yields null in three cases: an IOException, a non-success status, or a body that does not
     * parse as an Int. For example, a body of "4711" returns 4711, while "error" is logged and
     * returns null.
     */
    override suspend fun submit(exception: ExceptionData): Int? {
        val session = downloadManager.createSession()

        val client = session.httpClient
        val request = Request.Builder()
            .url(settingsManager.settings.value.internal.exceptionReportUrl)
            .header("User-Agent", Build.userAgent)
            .header("Content-Encoding", "gzip")
            .post(createBody(exception).gzip())
            .build()

        return withContext(Dispatchers.IO) {
            // An unreachable report server takes no report, like a refusal
            val response = try { client.newCall(request).await() } catch (e: IOException) {
                Logger.warn("Exception submission failed: ${e.message}")
                return@withContext null
            }
            // Closes the response on this path because its body is never read, so the connection
            // is released before returning.
            if (!response.isSuccessful) {
                response.close()
                Logger.warn("Exception submission unsuccessful: ${response.code} ${response.message}")
                return@withContext null
            }

            // use closes the body after reading it, and a missing body makes both body and scrId
            // null.
            val body = response.body?.use { it.string() }
            val scrId = body?.toIntOrNull()
            if (scrId == null) {
                Logger.warn("Exception submission failed: $body")
            }
            return@withContext scrId
        }
    }

    /**
     * java.version is sent only when java.runtime.version is absent, and the VM vendor falls back
     * to "Unknown".
     */
    private fun createBody(exception: ExceptionData): RequestBody = FormBody.Builder()
        // protocol info
        .add("protocol.version", "1.1")
        // system info
        .add("os.cpu.arch", System.getProperty("os.arch"))
        .add("os.name", Os.current.kernelName)
        .add("os.version", Os.currentVersion)
        .add("host.id", deviceId)
        .add("java.version", System.getProperty("java.runtime.version", System.getProperty("java.version")))
        .add("java.vm.vendor", System.getProperty("java.vm.vendor", "Unknown"))
        // product info
        .add("app.name", "Toolbox App")
        .add("app.name.full", "Toolbox App")
        .add("app.name.version", Build.applicationFullNameVersion)
        .add("app.eap", euaConfig.isEap.toString())
        .add("app.internal", Build.isSNAPSHOT.toString())
        .add("app.build", "TB-" + Build.buildNumber)
        .add("app.version.major", Build.majorVersion)
        .add("app.version.minor", Build.minorVersion)
        .add("app.build.date", Build.buildDate.toEpochMilliseconds().toString())
        .add("app.build.date.release", "unknown")
        .add("app.product.code", "TB")
        .add("app.build.number", Build.buildNumber.toString())
        .add("app.source.revision", Build.commitHash)
        .add("update.channel.status", Build.type.toString())
        // user info
        .add("user.login", "idea_anonymous")
        .add("user.password", "guest")
        // exception
        .apply {
            // An empty message leaves the error.message field out of the form instead of sending
            // it blank.
            if (exception.message.isNotEmpty()) {
                add("error.message", exception.message)
            }
        }
        .add("error.stacktrace", exception.stackTraceToString())
        .build()

    /**
     * submit wraps the form body with this before posting it under the gzip Content-Encoding
     * header.
     */
    fun RequestBody.gzip(): RequestBody = GzippedRequestBody(this)
}
