/*
 * Runs the daemon client's update check through the shared updateCheck helper, using HTTP clients
 * made by the injected provider. Any HttpException is rethrown as UpdateCheckHttpException with
 * the same message and cause.
 */
package com.jetbrains.toolbox.platform.daemon

import com.jetbrains.app.daemon.client.updates.DaemonClientUpdateChecker
import com.jetbrains.app.daemon.client.updates.UpdateCheckHttpException
import com.jetbrains.app.daemon.shared.updates.UpdateCheckResponse
import com.jetbrains.app.network.HttpException
import com.jetbrains.app.updates.updateCheck
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.platform.http.client.HttpClientProvider

class JetBrainsAppDaemonClientUpdateChecker(private val httpClientProvider: HttpClientProvider) :
    DaemonClientUpdateChecker {
    override fun isApplicationSnapshot(): Boolean {
        // Counts as a snapshot for SNAPSHOT builds, or whenever the environment variable is set to
        // any value, including an empty one.
        return Build.isSNAPSHOT || System.getenv(JBAPP_DAEMON_PROD_URL_ENV) != null
    }

    override suspend fun checkForUpdates(reason: String, triggerCount: Int, exitCode: Int?): UpdateCheckResponse {
        return try {
            updateCheck(httpClientProvider::createClient, "JetBrains App / 3.6.1.85592") {
                parameters.append("reason", reason)
                // failedLaunches is sent only from the second trigger on. For example,
                // triggerCount 3 adds failedLaunches=3, and triggerCount 1 adds nothing.
                if (triggerCount > 1) {
                    parameters.append("failedLaunches", triggerCount.toString())
                }
                if (exitCode != null) {
                    parameters.append("exitCode", exitCode.toString())
                }
            }
        } catch (e: HttpException) {
            throw UpdateCheckHttpException(e.message, e.cause)
        }
    }
}

private const val JBAPP_DAEMON_PROD_URL_ENV = "JETBRAINS_DAEMON_SNAPSHOT_BASE_PATH"
