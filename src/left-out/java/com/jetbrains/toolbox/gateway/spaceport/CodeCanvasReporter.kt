/*
 * Reports a dev-environment problem by collecting local logs, uploading them to a per-environment
 * troubleshooting endpoint, and opening a prefilled new-issue page in the browser. reportProblem
 * drives the flow, and every path through it ends in launchBrowser. A report id is passed on only
 * once an endpoint is obtained; otherwise the issue text falls back to generic log links. The
 * account StateFlow is read separately by reportProblem and by launchBrowser, and the issue URL is
 * built by youtrackUrl.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.logs.LogCollector
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Collects troubleshooting logs for a dev environment, uploads them to the troubleshooting endpoint, and opens a new YouTrack issue.
 */
class CodeCanvasReporter(
  private val account: StateFlow<SpaceportAccount?>,
  private val logsCollector: LogCollector,
  private val actions: SpaceportActions,
  private val desktopManager: LocalDesktopManager,
  private val toolboxUi: ToolboxUi,
  private val i18n: LocalizableStringFactory,
  private val logger: Logger
) {
  /**
   * Uses the zone named by the JVM's user.timezone property and the pattern day.month.year
   * hours:minutes:seconds, so the issue shows the reporter's local time.
   */
  private fun getTimestamp(): String {
    val timezone = System.getProperty("user.timezone")
    return SimpleDateFormat("dd.MM.yyyy HH:mm:ss").also { it.timeZone = TimeZone.getTimeZone(timezone) }.format(Date())
  }

  /**
   * Log collection, endpoint lookup and upload each log their failures instead of stopping the
   * report. The user therefore always gets the browser step when an account is present.
   */
  suspend fun reportProblem(devEnvId: String) {
    toolboxUi.showSnackbar("code-canvas-reporting",
                           i18n.ptrl("Collecting report"),
                           i18n.ptrl("After all logs are collected, the Toolbox App will open a browser window with a new issue in YouTrack"),
                           i18n.ptrl("OK"))

    logger.info("Reporting problem for environment: $devEnvId")

    // A collector failure is logged and becomes null, which sends the flow straight to a browser
    // launch without a report id.
    val logsPath = runCatchingNonCancellation {
      logsCollector.collect(devEnvId)
    }.onFailure { e ->
      logger.warn(e) { "Toolbox logs won't be uploaded ($devEnvId): logs collector failed" }
    }.getOrNull()

    // The account is captured once here. launchBrowser reads account.value again and returns
    // silently if it is null, so a missing account usually means no page opens.
    val acc = account.value
    if (acc == null) {
      logger.warn("Toolbox logs can't be uploaded ($devEnvId): SpaceportAccount is null")
    }

    if (logsPath == null || acc == null) {
      launchBrowser(devEnvId, null)
      return
    }

    // The result is checked with onFailure and then unwrapped. A failed lookup is logged and
    // yields null, which takes the no-report-id branch.
    val endpointResult = actions.getTroubleshootingEndpoint(acc, devEnvId)
    endpointResult.onFailure { logger.warn(it) { "Toolbox logs won't be uploaded ($devEnvId): failed to get troubleshooting endpoint" } }
    val endpoint = endpointResult.getOrNull()
    if (endpoint == null) {
      launchBrowser(devEnvId, null)
      return
    }

    runCatchingNonCancellation {
      // The write timeout is longer than the others because the request body is the whole log
      // file.
      val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

      val file = logsPath.toFile()
      val requestBody = file.asRequestBody("application/octet-stream".toMediaType())

      val requestBuilder = Request.Builder()
        .url(endpoint.uploadUrl)
        .put(requestBody)

      // addHeader appends rather than replaces, so every endpoint header is sent as given.
      for ((key, value) in endpoint.headers) {
        requestBuilder.addHeader(key, value)
      }

      val request = requestBuilder.build()

      // The blocking execute call runs on the IO dispatcher. use closes the response whether or
      // not the status is a success.
      withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { response ->
          if (!response.isSuccessful) {
            logger.warn("Toolbox logs upload failed ($devEnvId): HTTP ${response.code}")
          }
        }
      }
    }.onFailure { logger.warn(it) { "Error uploading Toolbox logs ($devEnvId)" } }

    // Reached even when the upload threw or returned a non-success status, so the issue may cite a
    // report id whose logs never arrived.
    launchBrowser(devEnvId, endpoint.reportId)
  }

  private fun launchBrowser(devEnvId: String, reportId: String?) {
    val acc = account.value ?: return

    val stack = acc.instanceUrl
    val timestamp = getTimestamp()
    val host = reportId?.let { CodeCanvasUrls.clientTroubleshootLogs(stack, it, devEnvId) }
    val guest = reportId?.let { CodeCanvasUrls.hostTroubleshootLogs(stack, it, devEnvId) }
    val ide = CodeCanvasUrls.ideLogs(stack, devEnvId)
    val container = CodeCanvasUrls.containerLogs(stack, devEnvId)
    val devEnvUrl = CodeCanvasUrls.devEnvironment(stack, devEnvId)
    val toolboxBuild = Build.getApplicationFullNameVersion()
    val os: String = Os.getCurrentNameAndVersion()
    val cpu: String = CpuArch.getCurrent().archName

    // trimIndent strips the shared indentation. Without a report id, the client line reads "not
    // available" and the host line falls back to the IDE logs link.
    val description = """
      Date and time: $timestamp
      CodeCanvas stack url: $stack
      Dev environment: $devEnvUrl
      Toolbox build: $toolboxBuild, $os, $cpu
      Client and Toolbox logs: ${host ?: "not available"}
      Dev environment host logs: ${guest ?: ide}
      Container logs: $container
    """.trimIndent()

    val summary = "Report for dev environment $devEnvId from Toolbox"
    desktopManager.openUrl(youtrackUrl(summary, description))
  }

  /**
   * Each parameter is URL-encoded as UTF-8 so that newlines and spaces in the description survive
   * as query values. URI(...).toURL() throws if the assembled string is malformed.
   */
  private fun youtrackUrl(summary: String, description: String): URL {
    val sb = StringBuilder("https://youtrack.jetbrains.com/newIssue")
    sb.append("?project=").append(URLEncoder.encode("RDO", StandardCharsets.UTF_8))
    sb.append("&description=").append(URLEncoder.encode(description, StandardCharsets.UTF_8))
    sb.append("&summary=").append(URLEncoder.encode(summary, StandardCharsets.UTF_8))
    sb.append("&c=").append(URLEncoder.encode("Type Report", StandardCharsets.UTF_8))
    return URI(sb.toString()).toURL()
  }
}
