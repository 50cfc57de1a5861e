package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.app.daemon.endpoints.system.client.DaemonSystemApi
import com.jetbrains.app.daemon.endpoints.system.client.daemonSystemApi
import com.jetbrains.app.daemon.endpoints.system.shared.model.LogLevel
import com.jetbrains.app.daemon.endpoints.test.client.DaemonTestApi
import com.jetbrains.app.daemon.endpoints.test.client.daemonTestApi
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import org.jetbrains.crystal.layout.alignedByBaseline

internal val logger = logger<DaemonSink>()
    internal const val MIN_FUNCTION_INTERVAL_MS = 5_000L
    internal const val MAX_FUNCTION_INTERVAL_MS = 8_000L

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


    override fun getContent(): ViewState {
        return viewState {
            minimumWidth = 1000
            actionButtonsState = ActionListState(listOf(createDummyActionWithProgress(showProgress = false)))

            page {
                collapsibleColumn(firstSectionExpanded = true) {

                    ScopeLabel(daemonScope.statusMessage.value)

                    ThrowExceptionButton(cs, clientHolder)

                    LoggerLevelsEditor(cs, clientHolder)

                    ProcessPanel({ _, _, _ -> }, controllableProcess)

                    collapsibleSection("Compatibility ranges") {
                        Text(text = "BUILD 194µn17-000001 - 454µn-babashke")
                        text("INFO")
                    }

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
                        onCollapse = { clientHolder.disableSidebarElements() }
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
                            // This differs from the project notification only in displayId =
                            // "global".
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

@Composable
private fun CollapsibleColumnScope.ScopeLabel(message: String) {
    if (message.isNotEmpty()) {
        when {
            // An icon is shown only when the message ends exactly with one of these markers.
            message.endsWith("[OK]") -> Icon(iconKey = IconKey.OK)
            message.endsWith("[error]") -> Icon(iconKey = IconKey.ERROR_FILLED)
            message.endsWith("[in progress]") -> Icon(iconKey = IconKey.RUNNING_PROCESS)
        }
        // Everything from the last "[" onward is dropped, even when no known marker matched. For
        // example, "Connected. [OK]" shows as "Connected". A message with no "[" keeps its text,
        // minus a trailing dot.
        val messageWithoutMarker = message
            .substringBeforeLast("[")
            .trimEnd()
            .removeSuffix(".")
        Text(text = messageWithoutMarker)
    }
}

@Composable
private fun ThrowExceptionButton(cs: CoroutineScope, clientHolder: DaemonClientHolder) {
    // Keyed on clientHolder, so the API is rebuilt only when the holder changes, not on every
    // recomposition.
    val testApi: DaemonTestApi = remember(clientHolder) { clientHolder.daemonClient.daemonTestApi() }
    var statusMessage by remember { mutableStateOf<String?>(null) }

    Row {
        alignedByBaseline {
            Button(
                text = "Throw exception in daemon",
                size = COMPACT,
                onClick = {
                    cs.launch {
                        // A successful call sets the status to null, clearing any earlier error. A
                        // failure shows the exception message, and nothing is shown when that
                        // message is null.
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

@Composable
private fun LoggerLevelsEditor(cs: CoroutineScope, clientHolder: DaemonClientHolder) {
    val systemApi: DaemonSystemApi = remember(clientHolder) { clientHolder.daemonClient.daemonSystemApi() }
    var loadedText by remember { mutableStateOf("") }
    var currentText by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var statusMessage by remember { mutableStateOf<String?>(null) }

    val parsedLevels = parseLoggerLevels(currentText)
    val isValidFormat = parsedLevels != null
    // Apply stays disabled while the text is malformed, unchanged from what was last loaded or
    // applied, or while a request is running.
    val canApply = isValidFormat && currentText != loadedText && !isLoading

    CollapsibleSection(
        {},
        "Logger Levels Editor",
        onExpand = { _: FusEnums.UIGenerator ->
            // Loads the current levels from the daemon each time the section is expanded
            cs.launch {
                // isLoading is set before the request and cleared in finally, so Apply cannot
                // start a second request on success or failure.
                isLoading = true
                statusMessage = null
                try {
                    val text = formatLoggerLevels(systemApi.getLoggerLevels())
                    loadedText = text
                    // Each expand replaces the editor text with the daemon's levels, discarding
                    // any unapplied edits.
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
                    cs.launch {
                        isLoading = true
                        statusMessage = null
                        try {
                            systemApi.setLoggerLevels(parsedLevels)
                            // After a successful apply the current text becomes the new baseline,
                            // so Apply is disabled until the text is edited again.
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
        statusMessage?.let { Text(text = it) }
    }
}

/**
 * Keys are sorted so the same levels always give the same text, which keeps the comparison with
 * the loaded text stable.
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
        // A line with more than one "=" splits into three or more parts and fails the whole text,
        // so "a=b=c" yields null rather than a partial map.
        val parts = trimmed.split("=")
        if (parts.size != 2) return null
        val category = parts[0].trim()
        // Uppercased with Locale.ROOT so the match against LogLevel values does not depend on the
        // default locale, and lower-case input like "info" is accepted.
        val levelStr = parts[1].trim().uppercase(Locale.ROOT)
        if (category.isEmpty()) return null
        val level = LogLevel.entries.find { it.value == levelStr } ?: return null
        // A category repeated on a later line replaces the earlier one, so the last entry wins.
        result[category] = level
    }
    // Text with only blank lines parses to an empty map, which counts as valid format.
    return result
}
