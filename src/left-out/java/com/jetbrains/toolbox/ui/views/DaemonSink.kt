/*
 * Builds a daemon test page in Compose, where DaemonSink assembles collapsible sections and the
 * composables and helpers below drive the daemon's system, test and authN APIs obtained from a
 * DaemonClientHolder. Each control keeps its state in remembered MutableState objects. Click
 * handlers launch coroutines on the passed CoroutineScope that call the daemon and write results,
 * status texts and errors back into that state, which triggers recomposition. Helpers take those
 * MutableState objects as parameters, so the composable that remembers them owns the state and
 * several helpers can share it. Status strings such as "Checking...", "Sending..." and
 * "Terminating..." also act as busy flags that disable their buttons.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import com.jetbrains.app.daemon.endpoints.test.client.DaemonTestApi
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.app.daemon.endpoints.system.client.daemonSystemApi
import com.jetbrains.app.daemon.endpoints.system.shared.model.StatusResponse
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.layout.SpacedColumn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.app.daemon.endpoints.system.client.DaemonSystemApi
import com.jetbrains.app.daemon.endpoints.system.shared.model.LogLevel
import com.jetbrains.app.daemon.endpoints.test.client.daemonTestApi
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import java.util.Locale
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNAccount
import com.jetbrains.app.daemon.endpoints.system.shared.model.LoggerLevels
import kotlinx.coroutines.Job
import com.jetbrains.app.daemon.endpoints.authn.client.DaemonAuthNApi
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.TimeoutCancellationException
import androidx.compose.material.Text
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNGlobalTokenRequest
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNTokenRequest
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNTokenResponse
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.layout.HSpacer
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.LocalTextStyle
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.theme.CrystalPalette
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.app.desktop.compose.getUnit
import org.jetbrains.crystal.layout.VSpacer
import androidx.compose.material.TextField
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import com.jetbrains.app.daemon.endpoints.authn.client.daemonAuthNApi
import org.jetbrains.crystal.TextArea
import com.jetbrains.toolbox.ui.components.list.collapsibleSection

/**
 * Asks the daemon to throw an IllegalStateException with a fixed message and records "OK" on a
 * normal return, otherwise the error's simple class name and message, e.g.
 * "IllegalStateException(initiated by daemon kitchen sink)". Because any Throwable is caught, the
 * two-second display and the reset to null run on both paths.
 */
private suspend fun runThrowExceptionTest(
    testApi: DaemonTestApi,
    statusMessage: MutableState<String?>,
) {
    try {
        testApi.exceptions("IllegalStateException", "initiated by daemon kitchen sink")
        statusMessage.value = "OK"
    } catch (error: Throwable) {
        statusMessage.value = "${error::class.java.simpleName}(${error.message})"
    }

    // Keep the result visible for a moment, then clear it
    delay(2.toDuration(DurationUnit.SECONDS))
    statusMessage.value = null
}


/**
 * Shows a Check status button whose successful result goes into the shared statusState, with only
 * failures written to the local message.
 */
@Composable
private fun CheckDaemonStatus(
    cs: CoroutineScope,
    clientHolder: DaemonClientHolder,
    statusState: MutableState<StatusResponse?>
) {
    // Keyed on clientHolder, so a different holder yields a fresh system API, while recompositions
    // with the same holder reuse the old one.
    val systemApi = remember(clientHolder) { clientHolder.daemonClient.daemonSystemApi() }
    val checkStatusMessage = remember { mutableStateOf<String?>(null) }

    Row {
        alignedByBaseline {
            Button(onClick = {
                cs.launch {
                    // An empty string blanks the previous result while the request runs, and it
                    // renders the same as null below.
                    checkStatusMessage.value = ""

                    Logger.daemonUi.info { "Status check button clicked." }
                    // getStatus returns a result object; on success the status goes into
                    // statusState, which KillDaemonButton reads, and the message stays empty.
                    val response = systemApi.getStatus()
                    response.onFailure {
                        checkStatusMessage.value = "Couldn't get daemon status. Reason: ${it.message}"
                    }
                    response.onSuccess {
                        statusState.value = it
                    }
                }
            }) {
                Text("Check status")
            }
            ComboBoxSpacer()
            Text(checkStatusMessage.value ?: "")
        }
    }
}

/**
 * Shows a Kill app button that acts on the app client from the last fetched status and reports the
 * outcome in its own message.
 */
@Composable
private fun KillDaemonButton(
    cs: CoroutineScope,
    statusState: MutableState<StatusResponse?>
) {
    val killStatusMessage = remember { mutableStateOf<String?>(null) }
    Row {
        alignedByBaseline {
            Button(onClick = {
                cs.launch {
                    killStatusMessage.value = ""
                    // Killing needs the appClient from a status fetched earlier, so Check status
                    // must have succeeded first; otherwise the message asks to connect and the
                    // coroutine returns early.
                    val appClient = statusState.value?.appClient
                    if (appClient == null) {
                        Logger.daemonUi.warn { "App client is null." }
                        killStatusMessage.value = "App client is null. Connect to an existing board first."
                        return@launch
                    }

                    Logger.daemonUi.info { "Kill app button clicked." }
                    // The callback reports success or the error; a null error appears as "null" in
                    // the failure text.
                    DaemonTestModel.killDaemonApp(appClient) { success: Boolean, error: Throwable? ->
                        statusState.value = statusState.value
                        if (success) {
                            killStatusMessage.value = "App killed"
                        } else {
                            killStatusMessage.value = "Couldn't kill app. Reason: ${error?.localizedMessage}"
                        }
                    }
                }
            }) {
                Text("Kill app")
            }
            ComboBoxSpacer()
            Text(killStatusMessage.value ?: "")
        }
    }
}

internal val logger = logger<DaemonSink>()
    /**
     * Interval bounds in milliseconds, that is 5 and 8 seconds.
     */
    internal const val MIN_FUNCTION_INTERVAL_MS = 5_000L
    internal const val MAX_FUNCTION_INTERVAL_MS = 8_000L

/**
 * A view made per DaemonScope: the scope is passed at creation alongside the injected
 * dependencies, its scopeType.viewId names the view and its statusMessage feeds the ScopeLabel at
 * the top of the page.
 */
@Factory
class DaemonSink @Inject constructor (
    private val cs : CoroutineScope,
    private val clientHolder: DaemonClientHolder,
    override val controllableProcess: ControllableProcess,
    private val loadingViewFactoryHolder: LoadingViewFactory.LoadingViewFactoryHolder,
    private val viewScope: ComponentScope,
    private val telemetryCollector: TelemetryCollector,
    private val displayNotificationUseCase: DisplayNotificationUseCase,
    @Assisted private val daemonScope: DaemonScope,
) : AbstractView(
    viewScope = viewScope,
    viewId = daemonScope.scopeType.viewId,
    viewType = ViewType.SinkPage,
) {
    private var functionUpdatesJob: kotlinx.coroutines.Job? = null


    /**
     * Builds the page with a minimum width of 1000, one dummy action whose progress is hidden, and
     * a collapsible column whose first section starts expanded; the children appear in the order
     * they are declared below.
     */
    override fun getContent(): ViewState {
        return viewState {
            minimumWidth = 1000
            actionButtonsState = ActionListState(listOf(createDummyActionWithProgress(showProgress = false)))

            page {
                collapsibleColumn(firstSectionExpanded = true) {

                    // ScopeLabel draws nothing when the scope's status message is empty.
                    ScopeLabel(daemonScope.statusMessage.value)

                    ThrowExceptionButton(cs, clientHolder)

                    LoggerLevelsEditor(cs, clientHolder)

                    // The process panel gets a callback that ignores its three arguments.
                    ProcessPanel({ _, _, _ -> }, controllableProcess)

                    collapsibleSection("Compatibility ranges") {
                        // Fixed texts; nothing in this section is queried from the daemon.
                        Text(text = "BUILD 194µn17-000001 - 454µn-babashke")
                        text("INFO")
                    }

                    // Opening the section disables the sidebar and posts a notification whose
                    // action enables it again, and collapsing also enables it, so the sidebar
                    // stays disabled only while the section is open and the action has not been
                    // used.
                    collapsibleSection(
                        title = "Available configuration files",
                        onExpand = {
                            clientHolder.disableSidebarElements()
                            displayNotificationUseCase.post(
                                ToolboxNotification(
                                    message = "Git configuration",
                                    actionTitle = "Open .gitconfig",
                                    actionListener = {
                                        clientHolder.enableSidebarElements()
                                    }
                                )
                            )
                        },
                        onCollapse = { clientHolder.enableSidebarElements() }
                    ) {
                        Text(text = "docker-compose.yml")
                        Text(text = ".gitconfig")
                        Text(text = ".terraform")
                        Text(text = ".composer")
                        Button(text = "Create a new file", size = COMPACT)
                    }
                    collapsibleSection(
                        "Notifications"
                    ) {
                        Row(modifier = Modifier.alignedByBaseline(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            // The project and global notifications differ only in displayId: this
                            // one passes none and the next passes "global"; neither has an action
                            // title, and their listeners do nothing.
                            Button(
                                text = "Send project notification",
                                size = COMPACT,
                                onClick = {
                                    displayNotificationUseCase.post(
                                        ToolboxNotification(
                                            message = "Hello from the target",
                                            actionTitle = null,
                                            actionListener = {}
                                        )
                                    )
                                }
                            )
                            LabelWithHelp(
                                label = "This will send a Project toolbox notification, and it should arrive immediately.",
                                helpDescription = "The notification will only be shown once for the same project."
                            )
                        }

                        Row(modifier = Modifier.alignedByBaseline(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Button(
                                text = "Send global notification",
                                size = COMPACT,
                                onClick = {
                                    displayNotificationUseCase.post(
                                        ToolboxNotification(
                                            message = "Hello from the target",
                                            displayId = "global",
                                            actionTitle = null,
                                            actionListener = {}
                                        )
                                    )
                                }
                            )
                            LabelWithHelp(
                                label = "This will send a Global toolbox notification, and it should arrive immediately.",
                                helpDescription = "The notification will only be shown once for the same project."
                            )
                        }
                    }

                    FunctionCallResultView(
                        modifier = Modifier.alignedByBaseline(),
                    )
                }
            }
        }
    }

}

/**
 * Picks an icon from the marker at the end of the message, then drops everything from the last "["
 * on, plus trailing spaces and one final period: "Daemon started. [OK]" shows the OK icon with
 * "Daemon started". A message without "[" keeps its full text apart from a final period, and an
 * unknown bracket suffix gets no icon but is still cut off.
 */
@Composable
private fun CollapsibleColumnScope.ScopeLabel(message: String) {
    if (message.isNotEmpty()) {
        when {
            message.endsWith("[OK]") -> Icon(iconKey = IconKey.OK)
            message.endsWith("[error]") -> Icon(iconKey = IconKey.ERROR_FILLED)
            message.endsWith("[in progress]") -> Icon(iconKey = IconKey.RUNNING_PROCESS)
        }
        val messageWithoutMarker = message
            .substringBeforeLast("[")
            .trimEnd()
            .removeSuffix(".")
        Text(text = messageWithoutMarker)
    }
}

@Composable
private fun ThrowExceptionButton(cs: CoroutineScope, clientHolder: DaemonClientHolder) {
    // Remembered per clientHolder, like the system API in CheckDaemonStatus.
    val testApi: DaemonTestApi = remember(clientHolder) { clientHolder.daemonClient.daemonTestApi() }
    var statusMessage by remember { mutableStateOf<String?>(null) }

    Row {
        alignedByBaseline {
            Button(
                text = "Throw exception in daemon",
                size = COMPACT,
                onClick = {
                    cs.launch {
                        // A normal return clears the text, and an Exception shows its message,
                        // which draws nothing when that message is null; Throwables that are not
                        // Exceptions are not caught here.
                        statusMessage = try {
                            testApi.throwException()
                            null
                        } catch (e: Exception) {
                            e.message
                        }
                    }
                }
            )
            statusMessage?.let { Text(text = it) }
        }
    }
}

/**
 * Editable text view of the daemon's logger levels: expanding the section loads them, the user
 * edits category=LEVEL lines, and Apply sends the parsed map.
 */
@Composable
private fun LoggerLevelsEditor(cs: CoroutineScope, clientHolder: DaemonClientHolder) {
    val systemApi: DaemonSystemApi = remember(clientHolder) { clientHolder.daemonClient.daemonSystemApi() }
    // loadedText holds the last text known to match the daemon and currentText the edited text; a
    // difference between them is what enables Apply.
    var loadedText by remember { mutableStateOf("") }
    var currentText by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var statusMessage by remember { mutableStateOf<String?>(null) }

    // Parsed on every recomposition, so validity and the parsed map always follow currentText.
    val parsedLevels = parseLoggerLevels(currentText)
    val isValidFormat = parsedLevels != null
    // After a load, canApply is false; editing one level makes the texts differ and, if the text
    // parses, enables Apply until a request starts.
    val canApply = isValidFormat && currentText != loadedText && !isLoading

    CollapsibleSection(
        {},
        "Logger Levels Editor",
        onExpand = { _: FusEnums.UIGenerator ->
            // Loads the current levels from the daemon each time the section is expanded
            cs.launch {
                isLoading = true
                statusMessage = null
                try {
                    // Formatting sorts by category, so an unchanged daemon gives the same
                    // loadedText on every expansion.
                    val text = formatLoggerLevels(systemApi.getLoggerLevels().levels)
                    loadedText = text
                    currentText = text
                } catch (e: Exception) {
                    statusMessage = "Failed to load logger levels: ${e.message}"
                } finally {
                    isLoading = false
                }
            }
        }
    ) {
        TextArea(value = currentText, onValueChange = { currentText = it })
        if (!isValidFormat) {
            Text(text = "Invalid format, expected one 'category=LEVEL' per line")
        }
        Button(
            text = "Apply",
            size = COMPACT,
            enabled = canApply,
            onClick = {
                if (parsedLevels != null) {
                    // parsedLevels comes from the recomposition that drew this button, so the
                    // levels sent match the text shown at that time.
                    cs.launch {
                        isLoading = true
                        statusMessage = null
                        try {
                            systemApi.setLoggerLevels(LoggerLevels { setLevels(parsedLevels) })
                            // Marking the applied text as loaded disables Apply until the text is
                            // edited again.
                            loadedText = currentText
                        } catch (e: Exception) {
                            statusMessage = "Failed to apply logger levels: ${e.message}"
                        } finally {
                            isLoading = false
                        }
                    }
                }
            }
        )
        // Only load or apply failures set a message; a success leaves it null.
        statusMessage?.let { Text(text = it) }
    }
}

/**
 * Writes one "category=value" line per entry, sorted by category, with each line ending in a
 * newline: categories "net" and "db" give the "db" line and then the "net" line, and an empty map
 * gives an empty string. The value is the level's value string, the same string that
 * parseLoggerLevels matches against.
 */
private fun formatLoggerLevels(levels: Map<String, LogLevel>): String {
    return levels.entries
        .sortedBy { it.key }
        .joinToString("") { "${it.key}=${it.value.value}\n" }
}

// One "category=LEVEL" entry per line, blank lines ignored; null when any line is malformed
private fun parseLoggerLevels(text: String): Map<String, LogLevel>? {
    val result = mutableMapOf<String, LogLevel>()
    for (line in text.lines()) {
        val trimmed = line.trim()
        if (trimmed.isEmpty()) continue
        // Splitting on every "=" means a line with two of them, such as "a=b=c", has three parts
        // and rejects the whole text.
        val parts = trimmed.split("=")
        if (parts.size != 2) return null
        val category = parts[0].trim()
        // The level is trimmed and upper-cased with Locale.ROOT before matching, so " info " is
        // compared as "INFO" whatever the default locale is.
        val levelStr = parts[1].trim().uppercase(Locale.ROOT)
        if (category.isEmpty()) return null
        val level = LogLevel.entries.find { it.value == levelStr } ?: return null
        // A repeated category keeps the level from its last line.
        result[category] = level
    }
    // Text with no non-blank lines yields an empty map, which still counts as valid.
    return result
}

// Fetches the daemon's logger levels into the editor; the status message is cleared two seconds later.
private fun loadLevels(
    cs: CoroutineScope,
    isLoading: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    systemApi: DaemonSystemApi,
    loadedText: MutableState<String>,
    currentText: MutableState<String>,
) {
    // Returns at once when readIsLoading(isLoading) is true, so a load is not started on top of a
    // running one.
    if (readIsLoading(isLoading)) return
    setIsLoading(isLoading, true)
    setStatusMessage(statusMessage, "Loading...")
    cs.launch {
        try {
            val result = systemApi.getLoggerLevels()
            val formatted = formatLoggerLevels(result.levels)
            setLoadedText(loadedText, formatted)
            setCurrentText(currentText, formatted)
            setStatusMessage(statusMessage, "Loaded")
        } catch (t: Throwable) {
            setStatusMessage(statusMessage, "Error: ${t.message}")
        } finally {
            // The flag is cleared before the two-second wait, so Load and Apply become usable
            // while the result text is still shown.
            setIsLoading(isLoading, false)
            delay(2.toDuration(DurationUnit.SECONDS))
            setStatusMessage(statusMessage, null)
        }
    }
}

// Sends the parsed levels to the daemon, then reloads them so the editor shows what was applied.
private fun setLevels(
    parsedLevels: Map<String, LogLevel>?,
    cs: CoroutineScope,
    isLoading: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    systemApi: DaemonSystemApi,
    loadedText: MutableState<String>,
    currentText: MutableState<String>,
) {
    // Nothing is sent for a null map, which is the case where the text does not parse.
    if (parsedLevels == null) return
    val levels = parsedLevels
    setIsLoading(isLoading, true)
    setStatusMessage(statusMessage, "Applying...")
    cs.launch {
        try {
            // setLevels inside the LoggerLevels builder is the builder's own method, not a
            // recursive call of this function.
            systemApi.setLoggerLevels(LoggerLevels { setLevels(levels) })
            // Reading the levels back makes both texts show the daemon's sorted result, so
            // loadedText and currentText are equal afterwards.
            val updated = systemApi.getLoggerLevels()
            val formatted = formatLoggerLevels(updated.levels)
            setLoadedText(loadedText, formatted)
            setCurrentText(currentText, formatted)
            setStatusMessage(statusMessage, "Applied")
        } catch (t: Throwable) {
            setStatusMessage(statusMessage, "Error: ${t.message}")
        } finally {
            setIsLoading(isLoading, false)
            delay(2.toDuration(DurationUnit.SECONDS))
            setStatusMessage(statusMessage, null)
        }
    }
}

/**
 * Accessors that read or replace a MutableState's value, each taking the state holder it works on.
 */
private fun readAccount(account: MutableState<AuthNAccount>): AuthNAccount = account.value

internal fun setAccount(account: MutableState<AuthNAccount>, value: AuthNAccount) {
    account.value = value
}

private fun readAccountStatusMessage(statusMessage: MutableState<String>): String = statusMessage.value

private fun setAccountStatusMessage(statusMessage: MutableState<String>, value: String) {
    statusMessage.value = value
}

private fun readLoginJob(loginJob: MutableState<Job?>): Job? = loginJob.value

private fun setLoginJob(loginJob: MutableState<Job?>, value: Job?) {
    loginJob.value = value
}

/**
 * "Loading..." is set before launching, so it appears before the coroutine runs; success stores
 * the session and clears the text, while any failure clears the account and shows the error's
 * toString, its class name and message.
 */
private fun CoroutineScope.launchLoadAccountSession(
    statusMessage: MutableState<String?>,
    authNApi: DaemonAuthNApi,
    account: MutableState<AuthNAccount?>,
) {
    statusMessage.value = "Loading..."
    launch {
        try {
            val accountSession = authNApi.session()
            account.value = accountSession
            statusMessage.value = null
        } catch (t: Throwable) {
            account.value = null
            statusMessage.value = t.toString()
        }
    }
}

private fun CoroutineScope.launchLogin(
    statusMessage: MutableState<String?>,
    authNApi: DaemonAuthNApi,
    account: MutableState<AuthNAccount?>,
    loginJob: MutableState<Job?>,
    force: Boolean = false,
) {
    statusMessage.value = if (force) "Force logging in..." else "Logging in..."
    // The launched job is kept in loginJob so it can be cancelled from outside, and finally sets
    // it back to null on every outcome.
    loginJob.value = launch {
        try {
            // Login is limited to one minute; on expiry withTimeout throws
            // TimeoutCancellationException.
            withTimeout(1.minutes) {
                login(authNApi, force, account)
            }
            statusMessage.value = null
        } catch (t: TimeoutCancellationException) {
            account.value = null
            statusMessage.value = t.toString()
        } catch (c: CancellationException) {
            account.value = null
            statusMessage.value = "Cancelled"
            // Rethrowing lets the cancellation propagate so the job ends as cancelled.
            throw c
        } catch (t: Throwable) {
            account.value = null
            statusMessage.value = t.toString()
        } finally {
            loginJob.value = null
        }
    }
}

private fun CoroutineScope.launchLogout(
    statusMessage: MutableState<String?>,
    authNApi: DaemonAuthNApi,
    account: MutableState<AuthNAccount?>,
) {
    statusMessage.value = "Logging out..."
    launch {
        try {
            // Both outcomes clear the account, so the page also shows no account after a failed
            // logout.
            authNApi.logout()
            account.value = null
            statusMessage.value = null
        } catch (t: Throwable) {
            account.value = null
            statusMessage.value = t.toString()
        }
    }
}

private fun CoroutineScope.requestWorkspaces(
    authNApi: DaemonAuthNApi,
    workspacesError: MutableState<String?>,
    orgWorkspaces: MutableState<List<OrgWorkspace>?>,
    selectedOrgWorkspace: MutableState<OrgWorkspace?>,
) {
    // A null organization list is reported as "Not authorized" and leaves the previous list and
    // selection as they were.
    launch {
        try {
            val organizations = authNApi.organizations()
            if (organizations == null) {
                workspacesError.value = "Not authorized"
                return@launch
            }
            workspacesError.value = null
            // Flattens every organization's workspaces into OrgWorkspace entries that carry the
            // organization id: two organizations with two and one workspaces give three entries,
            // and the first becomes the selection, or null when the list is empty.
            val orgWorkspacesList = organizations.flatMap {
                it.workspaces.map { orgWorkspace ->
                    OrgWorkspace(
                        it.id,
                        orgWorkspace.id,
                        orgWorkspace.name
                    )
                }
            }
            orgWorkspaces.value = orgWorkspacesList
            selectedOrgWorkspace.value = orgWorkspacesList.firstOrNull()
        } catch (t: Throwable) {
            workspacesError.value = t.toString()
            orgWorkspaces.value = null
            selectedOrgWorkspace.value = null
        }
    }
}

// Requests a token for the entered audience and scope: a global token when no
// organization workspace is selected, otherwise one bound to that workspace.
private fun requestToken(
  cs: CoroutineScope,
  selectedOrgWorkspace: MutableState<OrgWorkspace?>,
  tokenOutput: MutableState<String?>,
  authNApi: DaemonAuthNApi,
  audience: MutableState<TextFieldValue>,
  scope: MutableState<TextFieldValue>,
) {
  // The selection is read once before launching, so changing it during the request does not switch
  // between the global request and the workspace request.
  val orgWorkspace: OrgWorkspace? = selectedOrgWorkspace.value
  tokenOutput.value = if (orgWorkspace == null) {
    "Requesting global token..."
  } else {
    "Requesting token..."
  }
  cs.launch {
    try {
      val resp: AuthNTokenResponse? = if (orgWorkspace == null) {
        val req: AuthNGlobalTokenRequest = AuthNGlobalTokenRequest {
          setAudience(audience.value.text)
          // A blank scope is sent as no scope at all
          setScope(scope.value.text.takeIf { !it.isBlank() }?.split(" "))
        }
        authNApi.globalToken(req)
      } else {
        val req: AuthNTokenRequest = AuthNTokenRequest {
          setOrganizationId(orgWorkspace.organizationId)
          setWorkspaceId(orgWorkspace.workspaceId)
          setAudience(audience.value.text)
          // Scope text is split on single spaces, so "read write" is sent as two scopes.
          setScope(scope.value.text.takeIf { !it.isBlank() }?.split(" "))
        }
        authNApi.token(req)
      }
      // A null response, or one without an access token, shows a fallback text instead of a token.
      tokenOutput.value = resp?.accessToken ?: "No token returned (not authenticated?)"
    } catch (t: Throwable) {
      tokenOutput.value = t.toString()
    }
  }
}

@Composable
private fun checkDaemonStatusContent(
  cs: CoroutineScope,
  systemApi: DaemonSystemApi,
  statusState: MutableState<StatusResponse?>,
  checkStatusMessage: MutableState<String?>,
) {
  // The "Checking..." text doubles as a busy flag, so the button stays disabled until the message
  // changes to something else.
  Button(
    onClick = {
      checkStatusMessage.value = "Checking..."
      cs.launch {
        checkDaemonStatusRequest(checkStatusMessage = checkStatusMessage, statusState = statusState, systemApi = systemApi)
      }
    },
    enabled = checkStatusMessage.value != "Checking...",
    focusable = true,
  ) {
    Text("Check status")
  }
  // Nothing is drawn next to the button while the message is null.
  checkStatusMessage.value?.let { text ->
    HSpacer(1.unit)
    Text(text)
  }
}

// Forgets the current status and asks for the daemon with its pid to be terminated.
private fun killDaemonOnClickCallback(
  cs: CoroutineScope,
  status: MutableState<StatusResponse?>,
  killStatusMessage: MutableState<String?>,
) {
  // Without a status nothing happens; otherwise the pid is captured first and the status is then
  // cleared, which disables the kill button until a new status arrives, so the button cannot send
  // the same pid twice.
  status.value?.let { response ->
    val pid = response.pid
    status.value = null
    killStatusMessage.value = "Terminating..."
    cs.launch {
      terminateDaemonRequest(killStatusMessage = killStatusMessage, pid = pid)
    }
  }
}

@Composable
private fun killDaemonContent(
  cs: CoroutineScope,
  status: MutableState<StatusResponse?>,
  killStatusMessage: MutableState<String?>,
) {
  // Killing needs a known status for its pid and is blocked while "Terminating..." is shown.
  Button(
    onClick = { killDaemonOnClickCallback(cs, status, killStatusMessage) },
    enabled = status.value != null && killStatusMessage.value != "Terminating...",
    focusable = true,
  ) {
    Text("Kill daemon")
  }
  killStatusMessage.value?.let { text ->
    HSpacer(1.unit)
    Text(text)
  }
}

private fun throwExceptionOnClickCallback(
  cs: CoroutineScope,
  statusMessage: MutableState<String?>,
  testApi: DaemonTestApi,
) {
  // Setting "Sending..." before launching disables the button in ThrowExceptionButtonContent right
  // away.
  statusMessage.value = "Sending..."
  cs.launch {
    throwExceptionRequest(statusMessage = statusMessage, testApi = testApi)
  }
}

// Members used here that are declared elsewhere in the file:
//   fun sendTestRequest(cs: CoroutineScope, statusMessage: MutableState<String?>, testApi: DaemonTestApi)
//   fun loadLevels(cs: CoroutineScope, isLoading: MutableState<Boolean>, statusMessage: MutableState<String?>, systemApi: DaemonSystemApi, loadedText: MutableState<String>, currentText: MutableState<String>)
//   fun setLevels(parsedLevels: Map<*, *>, cs: CoroutineScope, isLoading: MutableState<Boolean>, statusMessage: MutableState<String?>, systemApi: DaemonSystemApi, loadedText: MutableState<String>, currentText: MutableState<String>)
@Composable
private fun ThrowExceptionButtonContent(
    cs: CoroutineScope,
    testApi: DaemonTestApi,
    statusMessage: MutableState<String?>,
) {
    Button(
        { sendTestRequest(cs, statusMessage, testApi) },
        enabled = statusMessage.value != "Sending...",
        isDefaultButton = true,
    ) { Text("Throw exception") }
    statusMessage.value?.let { msg ->
        HSpacer(1.unit)
        Text(msg)
    }
}

// Reloads the logger levels whenever the section is asked to refresh.
private fun reloadLevelsHandler(
    cs: CoroutineScope,
    isLoading: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    systemApi: DaemonSystemApi,
    loadedText: MutableState<String>,
    currentText: MutableState<String>,
): (FusEnums.UIGenerator) -> Unit = {
    loadLevels(cs, isLoading, statusMessage, systemApi, loadedText, currentText)
}

/**
 * Renders the logger level editor from state passed in by the caller: the text field, the Load and
 * Apply buttons, the status text and a format warning.
 */
@Composable
private fun ColumnScope.LoggerLevelsFormatContent(
    currentText: MutableState<String>,
    cs: CoroutineScope,
    systemApi: DaemonSystemApi,
    parsedLevels: Map<*, *>,
    canApply: Boolean,
    isValidFormat: Boolean,
    isLoading: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    loadedText: MutableState<String>,
) {
    Label("Format: category=LEVEL (one per line)")

    // A bordered monospace field, full width, with a height kept between 8 and 24 units and bound
    // both ways to currentText.
    BasicTextField(
        value = currentText.value,
        onValueChange = { currentText.value = it },
        modifier = Modifier
            .border(1.dp, CrystalPalette.General.primaryText.current)
            .padding(1.unit)
            .fillMaxWidth()
            .heightIn(8.unit, 24.unit),
        textStyle = LocalTextStyle.current.copy(
            color = CrystalPalette.General.primaryText.current,
            fontFamily = FontFamily.Monospace,
        ),
        cursorBrush = SolidColor(CrystalPalette.General.primaryText.current),
    )

    Row {
        alignedByBaseline {
            // Load is disabled while loading, and loadLevels also returns early when a load is
            // running.
            Button(
                { loadLevels(cs, isLoading, statusMessage, systemApi, loadedText, currentText) },
                enabled = !isLoading.value,
            ) { Text("Load") }
            HSpacer(1.unit)
            // Apply follows canApply from the caller, and the parsed map is cast to the key and
            // value types that setLevels expects.
            Button(
                { setLevels(parsedLevels as Map<String, LogLevel>, cs, isLoading, statusMessage, systemApi, loadedText, currentText) },
                enabled = canApply,
                isDefaultButton = true,
            ) { Text("Apply") }
            statusMessage.value?.let { msg ->
                HSpacer(1.unit)
                Text(msg)
            }
            // Text that does not parse shows a red "Invalid format" note next to the buttons.
            if (!isValidFormat) {
                HSpacer(1.unit)
                Text("Invalid format", color = CrystalPalette.Statuses.redText.current)
            }
        }
    }
}

@Composable
private fun CollapsibleColumnScope.loggerLevelsEditorContent(currentText: MutableState<String>, cs: CoroutineScope, systemApi: DaemonSystemApi, parsedLevels: Map<String, LogLevel>, canApply: Boolean, isValidFormat: Boolean, isLoading: MutableState<Boolean>, statusMessage: MutableState<String>, loadedText: MutableState<String>): Unit {
  // Lays the editor out with one unit of spacing and hands the column scope to
  // loggerLevelsEditorBody as an explicit argument.
  SpacedColumn(spacing = getUnit(1)) {
    loggerLevelsEditorBody(currentText, cs, systemApi, parsedLevels, canApply, isValidFormat, isLoading, statusMessage, loadedText, this)
  }
}

private fun formatLoggerLevelsEntry(entry: Map.Entry<String, LogLevel>): CharSequence {
  // Same line format as formatLoggerLevels: category "db" becomes "db=" followed by the level's
  // value and a newline.
  return entry.key + "=" + entry.value.value + "\n"
}

@Composable
private fun CollapsibleColumnScope.authNSectionContent(cs: CoroutineScope, authNApi: DaemonAuthNApi, selectedOrgWorkspace: MutableState<OrgWorkspace?>): Unit {
  // Account, workspace selection and audience token are stacked in that order;
  // selectedOrgWorkspace is written by Workspaces and read by AudienceToken.
  Account(cs, authNApi)
  VSpacer(getUnit(1))
  Workspaces(cs, authNApi, selectedOrgWorkspace)
  VSpacer(getUnit(1))
  AudienceToken(cs, authNApi, selectedOrgWorkspace)
}

/**
 * Draws the account controls on one baseline-aligned row and the account details below it, all
 * from state owned by the caller.
 */
@Composable
private fun ColumnScope.accountContent(cs: CoroutineScope, authNApi: DaemonAuthNApi, statusMessageState: MutableState<String>, accountState: MutableState<AuthNAccount>, loginJobState: MutableState<Job>): Unit {
  Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    alignedByBaseline {
      Button(onClick = {
        accountLoadSession(cs, statusMessageState, authNApi, accountState)
      }) {
        Text("Load Session")
      }
      HSpacer(getUnit(1))
      // Login and Force Login share accountLogin and differ only in the final flag, false or true.
      Button(onClick = {
        accountLogin(cs, statusMessageState, authNApi, accountState, loginJobState, false)
      }, emphasize = true) {
        Text("Login")
      }
      HSpacer(getUnit(1))
      Button(onClick = {
        accountLogin(cs, statusMessageState, authNApi, accountState, loginJobState, true)
      }) {
        Text("Force Login")
      }
      HSpacer(getUnit(1))
      // Cancel Login is accented only while loginJobState holds a job, and clicking it with no job
      // does nothing.
      val enabled = currentLoginJob(loginJobState) != null
      Button(onClick = {
        val job = currentLoginJob(loginJobState)
        if (job != null) {
          job.cancel()
        }
      }, accent = enabled) {
        Text("Cancel Login")
      }
      HSpacer(getUnit(1))
      Button(onClick = {
        accountLogout(cs, statusMessageState, authNApi, accountState)
      }) {
        Text("Logout")
      }
      val it = currentStatusMessage(statusMessageState)
      if (it != null) {
        HSpacer(getUnit(1))
        Text(it)
      }
    }
  }
  // Each field shows "N/A" when there is no account or the field is null; linked emails are joined
  // with commas and the picture is cut to one line.
  val account = currentAccount(accountState)
  Text("User ID: " + (account?.id ?: "N/A"), fontFamily = FontFamily.Monospace)
  Text("Name: " + (account?.name ?: "N/A"), fontFamily = FontFamily.Monospace)
  Text("Email: " + (account?.email ?: "N/A"), fontFamily = FontFamily.Monospace)
  Text("Linked Emails: " + (account?.linkedEmails?.joinToString(", ") ?: "N/A"), fontFamily = FontFamily.Monospace)
  Text("Picture: " + (account?.picture ?: "N/A"), fontFamily = FontFamily.Monospace, overflow = TextOverflow.Ellipsis, maxLines = 1)
}

// =====================================================================
// Workspaces: refresh button, workspace scope combo
// =====================================================================

@Composable
private fun Workspaces(
    cs: CoroutineScope,
    authNApi: DaemonAuthNApi,
    selectedOrgWorkspace: MutableState<OrgWorkspace?>,
) {
    // null means not loaded yet and shows "N/A", while an empty list shows "No workspaces".
    val orgWorkspaces = remember { mutableStateOf<List<OrgWorkspace>?>(null) }
    val workspacesError = remember { mutableStateOf<String?>(null) }

    // This local function is the one the Refresh button calls, not the CoroutineScope extension
    // with the same name.
    fun requestWorkspaces() {
        cs.launch {
            // The error is cleared when the coroutine starts, so an earlier failure text
            // disappears while the list is fetched.
            workspacesError.value = null
            try {
                val workspaces = authNApi.listOrgWorkspaces("clientCredentials", "",
                    DaemonUserId("", emptyList()))
                orgWorkspaces.value = workspaces
                // Selecting the first workspace makes the next token request bound to a workspace;
                // an empty list selects null, which means the global token.
                selectedOrgWorkspace.value = workspaces.firstOrNull()
            } catch (ex: Exception) {
                orgWorkspaces.value = null
                selectedOrgWorkspace.value = null
                workspacesError.value = "Failed to load workspaces: ${ex.message}"
            }
        }
    }

    Row {
        // Refresh workspaces button
        Button(onClick = { requestWorkspaces() }, content = { Text("Refresh workspaces") })

        HSpacer(1.unit)

        // An error takes precedence over any list from an earlier load.
        val errorValue = workspacesError.value

        if (errorValue != null) {
            Text(errorValue, fontFamily = FontFamily.Monospace)
        } else {
            val workspacesValue = orgWorkspaces.value
            if (workspacesValue == null) {
                Text("N/A", fontFamily = FontFamily.Monospace)
            } else if (workspacesValue.isEmpty()) {
                Text("No workspaces", fontFamily = FontFamily.Monospace)
            } else {
                Text("Workspace:", fontFamily = FontFamily.Monospace)
                HSpacer(1.unit)
                // A null item stands for a token that is not bound to any workspace
                val globalItem = SelectItem<OrgWorkspace?>(
                    null,
                    text = "No workspace (global token)",
                ) { Text("No workspace (global token)", fontFamily = FontFamily.Monospace) }
                val workspaceItems = workspacesValue.map { ow ->
                    SelectItem<OrgWorkspace?>(
                        ow,
                        text = "Workspace ${ow.workspaceName}",
                    ) { Text("${ow.workspaceId} - ${ow.workspaceName}", fontFamily = FontFamily.Monospace) }
                }
                // The global item comes first, followed by one item per workspace; picking one
                // writes the shared selection that AudienceToken reads.
                Select<OrgWorkspace?>(
                    listOf(globalItem) + workspaceItems,
                    selectedOrgWorkspace.value,
                ) { selectedOrgWorkspace.value = it }
            }
        }
    }
}

// =====================================================================
// AudienceToken: audience and scope fields, request-token button and token display field
// =====================================================================

@Composable
private fun AudienceToken(
    cs: CoroutineScope,
    authNApi: DaemonAuthNApi,
    selectedOrgWorkspace: MutableState<OrgWorkspace?>,
) {
    val audience = remember { mutableStateOf(TextFieldValue("proxy-client.example.com")) }
    val scope = remember { mutableStateOf(TextFieldValue("")) }
    // Shows "N/A" until the first request; after that the text is a token, a raw body or a failure
    // message.
    val tokenOutput = remember { mutableStateOf("N/A") }

    fun requestToken() {
        // The workspace is read at click time, before the coroutine starts.
        val ws = selectedOrgWorkspace.value
        cs.launch {
            tokenOutput.value = "Requesting..."
            try {
                // A null workspace id requests a token that is not bound to any workspace.
                val response = authNApi.requestAudienceToken(
                    "clientCredentials",
                    "",
                    DaemonUserId("", emptyList()),
                    AudienceTokenRequest(
                        audience = audience.value.text,
                        scope = scope.value.text,
                        orgWorkspaceId = ws?.workspaceId,
                    ),
                )
                // Without an access token the raw response body is shown instead.
                tokenOutput.value = response.accessToken ?: response.rawBody
            } catch (ex: Exception) {
                tokenOutput.value = "FAILED: ${ex.message}"
            }
        }
    }

    TextField(audience.value, onValueChange = { audience.value = it })
    TextField(scope.value, onValueChange = { scope.value = it })

    Row {
        Button(onClick = { requestToken() }, primary = true, content = { Text("Request token") })

        HSpacer(1.unit)

        // weight(1f) gives the text the remaining row width, so the copy button stays at the end
        // and a long token is ellipsized on one line.
        Text(
            text = tokenOutput.value,
            modifier = Modifier.weight(1f),
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )

        // Copies whatever text is displayed: a token, a status or an error.
        CopyToClipboardButton(tokenOutput.value, "Copy token to clipboard")
    }
}

/**
 * The authN API and the workspace selection are remembered here, so the selection survives
 * recompositions and is shared by the subsections built in AuthNSectionLambda2.
 */
@Composable
internal fun AuthNSection(cs: CoroutineScope, clientHolder: DaemonClientHolder) {
  val authNApi: DaemonAuthNApi = remember { daemonAuthNApi(clientHolder.daemonClient) }
  val selectedOrgWorkspace = remember { mutableStateOf<OrgWorkspace?>(null) }
  CollapsibleSection(
    {}, "AuthN Session") { AuthNSectionLambda2(cs, authNApi, selectedOrgWorkspace, this) }
}

@Composable
private fun Account(cs: CoroutineScope, authNApi: DaemonAuthNApi) {
  // The account, status message and login job are held here and passed down, so the buttons and
  // account fields drawn by AccountLambda9 share one state, laid out with half a unit of spacing.
  val accountDelegate: MutableState<CurrentUserResult?> = remember { mutableStateOf(null) }
  val statusMessageDelegate: MutableState<String?> = remember { mutableStateOf(null) }
  val loginJobDelegate = remember { mutableStateOf<Job?>(null) }
  SpacedColumn(0.5.unit) {
    AccountLambda9(cs, authNApi, statusMessageDelegate, accountDelegate, loginJobDelegate, this)
  }
}
