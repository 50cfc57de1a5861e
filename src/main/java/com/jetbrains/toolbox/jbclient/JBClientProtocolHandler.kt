/*
 * Handles "client" URIs whose path is /code-with-me/join by turning their query into
 * ClientJoinData and launching JetBrains Client through JBClientManager. handle wraps
 * handleOrError, which checks the path segments and then calls join. join reads the versioned "v"
 * parameter, whose first letter selects the source: 'c' gives a Base64 join link plus a build, and
 * 't' gives a prejoin through EnterpriseCodeWithMeSessionProvider. joinCwme goes straight to the
 * prejoin path. runCwm then launches the client, combines its launch stage with the installed tool
 * state into a progress flow for NotificationManager, and reports failures as snackbars.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.codeWithMe.lobby.SessionPrejoinResponse
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.desktop.threading.isEnvironmentHeadless
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.error.CWMLobbyError
import com.jetbrains.toolbox.gateway.error.CWMLobbyError.CWMError
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.jbclient.enterprise.EnterpriseCodeWithMeSessionProvider
import com.jetbrains.toolbox.jbclient.model.ClientJoinData
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.ProgressNotification
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.ui.window.AppActivateRequestEntity
import com.jetbrains.toolbox.ui.window.activateAppAndWait
import java.net.URI
import kotlin.io.encoding.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class JBClientProtocolHandler(
    private val jbClientManager: JBClientManager,
    internal val toolStateManager: ToolStateManager,
    private val toolSettingsManager: ToolSettingsManager,
    private val sessionProvider: EnterpriseCodeWithMeSessionProvider,
    private val windowManager: WindowManager,
    private val snackbarManager: SnackbarManager,
    private val notificationManager: NotificationManager,
    private val i18n: StateFlow<I18n>,
    private val scope: CoroutineScope,
) : CodeWithMeJoinService, ProtocolHandler {

    override val impliesUiMode: Boolean = true

    /**
     * Only the host is checked here, so a URI that matches can still be rejected later in
     * handleOrError.
     */
    override suspend fun canHandle(uri: URI) = uri.host == "client"

    override suspend fun handle(uri: URI) {
        try {
            handleOrError(uri)
        } catch (e: CWMLobbyError) {
            // The app window is brought forward first, unless headless, so that the snackbar can
            // be seen. Only CWMLobbyError is caught, so other exception types reach the caller.
            if (!isEnvironmentHeadless()) {
                activateAppAndWait()
            }
            snackbarManager.showSnackbar(snackbarManager.inAppNotification(e.localized.localize(i18n.value)))
            Logger.warn(e, "Can't handle client uri=${uri}")
        }
    }

    internal suspend fun handleOrError(uri: URI) {
        // Blank pieces are dropped, so "/code-with-me//join/" gives [code-with-me, join]. Any
        // segments after the second are ignored.
        val segments = uri.path.split("/").filter { it.isNotBlank() }
        if (segments.isEmpty()) {
            throw CWMError("no URI segments")
        }
        val first = segments.first()
        if (first != "code-with-me") {
            throw CWMError("Unknown first segment: $first")
        }

        if (segments.size == 1) {
            throw CWMError("no code with me subsegment")
        }

        val text = segments[1]
        when (text) {
            "join" -> {
                join(uri)
            }

            else -> {
                throw CWMError("unknown segments after $first")
            }
        }
    }

    /**
     * Parameter "v" must be one origin letter followed by a positive integer. For example, "c1"
     * gives origin 'c' and version 1, while "c", "cx" and "c0" each raise CWMError.
     */
    override suspend fun join(joinLink: URI) {
        Logger.info("Going to join cwm session")
        val query = joinLink.parseQuery()
        val versionRaw = getOrError(query, "v")
        if (versionRaw.isEmpty()) {
            throw CWMError("version query parameter must not be empty")
        }

        if (versionRaw.length == 1) {
            throw CWMError("version query parameter must have at least 2 characters")
        }
        val serverOrigin = versionRaw[0]
        // toIntOrNull also returns null when the number overflows Int, such as "c99999999999", so
        // that case gets the same conversion error.
        val versionNumber = versionRaw.substring(1).toIntOrNull() ?: throw CWMError("Failed to convert version number '${versionRaw.substring(1)}' to int")
        if (versionNumber <= 0) {
            throw CWMError("Version number must be positive, actual: $versionNumber")
        }

        val data = when (serverOrigin) {
            'c' -> {
                // Each origin accepts only version 1. Higher numbers are refused rather than
                // guessed at.
                if (versionNumber > 1) {
                    throw CWMError("CWM link version is too new: $versionNumber")
                }

                val buildNumber = BuildNumber(getOrError(query, "build"))
                // The joinLink value is URL-safe Base64 of the actual join URI.
                val link = decodeJoinLink(getOrError(query, "joinLink"))

                ClientJoinData(ToolCounterpart.IntelliJToolCounterpart.create(buildNumber), link, null)
            }
            't' -> {
                if (versionNumber > 1) {
                    throw CWMError("TBE link version is too new: $versionNumber")
                }
                // This can be null when the prejoin yields no session. join then logs and returns
                // without showing the user any error.
                getTbeJoinData(query)
            }
            else -> throw CWMError("Unknown server origin prefix $serverOrigin")
        }

        if (data == null) {
            Logger.info("Didn't get client join data, will not continue")
            return
        }


        runCwm(data)
    }

    /**
     * Brings the app forward and asks JBClientManager for a channel and a launch-stage flow.
     * Without a channel it shows an install error and stops. With one it hands a progress flow to
     * NotificationManager.
     */
    private suspend fun runCwm(clientJoinData: ClientJoinData) {
        AppActivateRequestEntity.activateApp()
        val (channelId, launchFlow) = jbClientManager.launch(
            clientJoinData.version,
            clientJoinData.joinLink,
            clientJoinData.token
        )
        // A null channel means no installed tool to track, so there is nothing to build a progress
        // flow from.
        if (channelId == null) {
            snackbarManager.showSnackbar(
                snackbarManager.cwmClientInstallationError(
                    i18n.value.tr(
                        "Starting JetBrains Client {{version}} failed",
                        "version" to clientJoinData.version.build.value
                    ),
                    clientJoinData.version.build
                )
            )
            return
        }

        // Both failure routes below use this lambda: a Finished stage with a false result, and an
        // exception in the progress flow. They get the same message as the no-channel case.
        val reportErrorToUser = suspend {
            snackbarManager.showSnackbar(
                snackbarManager.cwmClientInstallationError(
                    i18n.value.tr(
                        "Starting JetBrains Client {{version}} failed",
                        "version" to clientJoinData.version.build.value
                    ),
                    clientJoinData.version.build
                )
            )
        }

        // Maps each pair of launch stage and installed-tool description to a notification.
        // Starting maps to null, and so does Downloading with no description; both are removed by
        // filterNotNull. Downloading carries an ActionProgress only while the tool state is
        // Updating.
        val updateProgressFlow =
            launchFlow.combineStates(toolStateManager.getInstalledTool(channelId)) { state, toolDescription ->
                Logger.debug("Progress flow collection state: ($state, $toolDescription)")
                when (state) {
                    is JBClientManager.JBClientLaunchStage.Downloading -> {
                        val progressState = (toolDescription?.state as? ToolDescription.State.Updating)?.progressState as? ActionProgress
                        toolDescription?.let { description ->
                            ProgressNotification.InProgress(
                                description.state.title,
                                progressState,
                                description.state.isCancelable
                            )
                        }
                    }

                    is JBClientManager.JBClientLaunchStage.Finished -> {
                        if (!state.result) {
                            // The failure report runs in its own coroutine on scope, and Finished
                            // is still emitted as the next value.
                            scope.launch {
                                reportFinishedFailure(reportErrorToUser)
                            }
                        }
                        ProgressNotification.Finished
                    }

                    is JBClientManager.JBClientLaunchStage.Starting -> null
                }
            }.filterNotNull().catch {
                // An upstream exception is logged and reported once, and then the flow completes
                // without emitting more.
                progressFlowError(reportErrorToUser, it)
            }.onEach {
                // Only logs each emitted notification.
                onProgress(channelId, it)
            }

        // Prefer the name with version from the tool settings, then the plain tool name, then a generic one
        val clientName =
            toolSettingsManager.getSettings(channelId).value?.let { toolSettings ->
                toolStateManager.getInstalledTool(channelId).value?.toolNameWithVersion(toolSettings)
            } ?: toolStateManager.getInstalledTool(channelId).value?.toolName
            ?: "JetBrains Client ${clientJoinData.version.build.value}"

        // The callback starts launchCwmProcess on scope, so it returns without waiting for the
        // cancellation.
        notificationManager.showCWMProgressNotification(
            clientName, updateProgressFlow
        ) {
            scope.launch {
                launchCwmProcess(channelId)
            }
        }
    }

    /**
     * Uses dumbPrejoin with the caller's authorization. A null session is only logged: no CWMError
     * is thrown and no snackbar is shown.
     */
    override suspend fun joinCwme(baseUrl: String, authorization: String, sessionId: String) {

        val cwmSession = sessionProvider.dumbPrejoin(baseUrl, sessionId, authorization)
        if (cwmSession == null) {
            Logger.warn("Can't get cwm session for id '${sessionId}' from $baseUrl")
            return
        }
        val joinData = createCwmeClientJoinData(cwmSession)
        runCwm(joinData)
    }


    /**
     * A missing key raises CWMError naming the key. A key that is present with an empty value
     * passes through as an empty string.
     */
    private fun getOrError(query: Map<String, String>, key: String): String = query[key]
        ?: throw CWMError("$key query parameter is missing")

    /**
     * The scheme is compared in lowercase. A URI with no scheme has a null scheme, which is not in
     * the list, so it is rejected. A string that is not valid URI syntax throws URISyntaxException
     * from URI(...), and that is not a CWMLobbyError.
     */
    private fun validateUrl(url: String): URI {
        val allowedUrlSchemes = listOf("https", "http")
        val uri = URI(url)
        if (uri.scheme?.lowercase() !in allowedUrlSchemes) {
            throw CWMError("URL scheme ${uri.scheme} is not allowed. Only ${allowedUrlSchemes.joinToString()} are permitted.")
        }
        return uri
    }

    private suspend fun getTbeJoinData(query: Map<String, String>): ClientJoinData? {
        val baseUrl = getOrError(query, "baseUrl").trimEnd('/')
        validateUrl(baseUrl)
        val sessionId = getOrError(query, "sessionId")

        val cwmSession = sessionProvider.prejoin(
            baseUrl,
            sessionId
        ) ?: return null

        return createCwmeClientJoinData(cwmSession)
    }

    private fun createCwmeClientJoinData(cwmSession: SessionPrejoinResponse): ClientJoinData {
        // The client build comes from the session, not from the link. joinToken may be absent, in
        // which case the token passed on is null.
        val buildNumber = BuildNumber(cwmSession.ijClientBuildNumber)
        val joinLink = URI(cwmSession.joinLink)
        return ClientJoinData(ToolCounterpart.IntelliJToolCounterpart.create(buildNumber), joinLink, cwmSession.joinToken?.value)
    }

    private fun decodeJoinLink(joinLink: String): URI {
        return try {
            // Any failure, whether invalid Base64 or an invalid URI string, is wrapped in CWMError
            // so that handle turns it into a snackbar.
            URI(Base64.UrlSafe.decode(joinLink).decodeToString())
        } catch (e: Exception) {
            throw CWMError(e)
        }
    }

    private suspend fun reportFinishedFailure(reportErrorToUser: suspend () -> Any?) {
        Logger.warn("JetBrains Client launch finished unsuccessfully")
        reportErrorToUser()
    }

    private suspend fun progressFlowError(reportErrorToUser: suspend () -> Any?, error: Throwable) {
        Logger.warn(error, "JetBrains Client launch progress failed")
        reportErrorToUser()
    }

    private fun onProgress(channelId: ChannelId, progress: ProgressNotification) {
        Logger.debug("JetBrains Client $channelId launch progress: $progress")
    }

    /** The progress notification's Cancel: stops the client's download; a started client stays. */
    private suspend fun launchCwmProcess(channelId: ChannelId) {
        // The state is read once. If it is not Updating at that moment, nothing is cancelled.
        if (toolStateManager.getInstalledTool(channelId).value?.state is ToolDescription.State.Updating) {
            toolStateManager.cancelInstallOrUpdate(channelId)
        }
    }
}
