/*
 * Shows the screen for an unhandled error: text linking to a prefilled issue report, bulleted
 * details to attach (log path, then version and OS), and a footer button that restarts the app.
 * The renderer holds the services the restart needs. A click sets a local flag that swaps the
 * button for a loader, then launches the restart request. That request resets the stored main tab,
 * starts a new app instance and exits this one. ListItem supplies the bullet rows used for the
 * details.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.getUnit
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.alignedByBaseline
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextDecoration
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.generateReportIssueUrl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.settings.DEFAULT_MAIN_PAGE_TAB
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.theme.LocalLinkStyle
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Puts a bullet in front of the content, indented and spaced by 0.75 unit. Both the bullet and the
 * content align by baseline, so the bullet sits on the first text line even when the content is a
 * row of mixed widgets.
 */
@Composable
internal fun ListItem(content: @Composable () -> Unit) {
    SpacedRow(
        spacing = getUnit(0.75),
        modifier = Modifier.padding(start = getUnit(0.75)),
    ) {
        Text("\u2022", modifier = Modifier.alignByBaseline())
        alignedByBaseline { content() }
    }
}

internal class UnhandledErrorView(
    private val appRestartInhibitor: AppRestartInhibitor,
    private val storageManager: StorageManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val exitTrigger: ExitTrigger,
) : UiRenderer<Screen.UnhandledError> {

    @Composable
    override fun render(data: Screen.UnhandledError) {
        // Bound to this composition, so a restart launched here is cancelled if the screen leaves
        // composition before it runs.
        val coroutineScope = rememberCoroutineScope()
        View(data) {
            // Computed once per composition and reused both as the issue report's payload and
            // nowhere else on screen.
            val stackTrace = data.error.stackTraceToString()
            // Keyed on the scope and this renderer, so the same lambda instance survives
            // recomposition. That keeps the button's own remembered wrapper, which is keyed on
            // onRestart, stable too.
            val onRestart: () -> Unit = remember(coroutineScope, this@UnhandledErrorView) {
                {
                    coroutineScope.launch {
                        // The three steps run inside the block handed to requestRestart, and exit
                        // comes last so the storage write and the new app launch happen before
                        // this process ends.
                        appRestartInhibitor.requestRestart {
                            // Stores the default main page tab so the relaunched app does not
                            // reopen on whatever tab was active when the error occurred.
                            storageManager.storage.update { it.copy(mainPageTab = DEFAULT_MAIN_PAGE_TAB) }
                            osIntegrationManager.runToolboxApp()
                            exitTrigger.exit("Restart from error screen")
                        }
                    }
                }
            }
            val i18n = LocalI18n.current
            val uiHandler = LocalUriHandler.current
            val osIntegration = LocalOsIntegration.current
            val scope = rememberCoroutineScope()
            val youTrackUrl = generateReportIssueUrl("Unhandled error", stackTrace)
            // Three comma-separated parts: build number, OS name with version, and CPU
            // architecture name. The same string is shown and copied, so the copied text matches
            // what the user sees.
            val versionAndOs = "${Build.buildNumber.value}, ${Os.currentNameAndVersion}, ${CpuArch.current.archName}"
            val logFile = osIntegration.logFile.toString()

            // The minimum height keeps the footer from collapsing while the loader and the button
            // fade past each other.
            section.fill(
                footer = {
                    Box(Modifier.heightIn(min = 3.unit)) {
                        // Local to this footer: it is only ever set to true, by the button click,
                        // and it decides which of the two faded children is visible.
                        var restartIsInProgress by remember { mutableStateOf(false) }
                        FastFadeInOut(restartIsInProgress) {
                            Loader {
                                Text(i18n.tr("Restarting…"))
                            }
                        }

                        FastFadeInOut(!restartIsInProgress) {
                            // Sets the flag before calling onRestart, so the loader replaces the
                            // button at once and a second click cannot start another restart.
                            Button(i18n.tr("Restart Toolbox App"), primary = true, onClick = remember(onRestart) {
                                {
                                    restartIsInProgress = true
                                    onRestart()
                                }
                            })
                        }
                    }
                }
            ) {
                SpacedColumn(0.5.unit) {
                    // Read from the current settings at composition time and decides which of the
                    // two explanation texts is shown.
                    val submitExceptionsAutomatically =
                        LocalSettingsManager.current.settings.value.advanced.submitExceptionsAutomatically
                    val text = if (submitExceptionsAutomatically) {
                        // i18n.tr fills the youTrackUrl placeholder, and the url tag's part before
                        // the bar becomes the link target, which TaggedText passes to openUri on
                        // click.
                        i18n.tr(
                            "An error report will be automatically generated and sent for further investigation.\n\n" +
                            "To track the issue, you can also report it in [url]{{youTrackUrl}}|YouTrack[/url]. Please provide the following:",
                            "youTrackUrl" to youTrackUrl,
                        )
                    } else {
                        i18n.tr(
                            "To report the problem, file an issue in [url]{{youTrackUrl}}|YouTrack[/url]. Please provide the following:",
                            "youTrackUrl" to youTrackUrl,
                        )
                    }

                    TaggedText(
                        text,
                        onLinkClick = uiHandler::openUri
                    )

                    ListItem {
                        Row {
                            // Render the log link in the surrounding text color, underlined
                            val linkColor = ThemeColor(LocalContentColor.current)
                            // Overrides the link style only inside this item, so the log link
                            // keeps the surrounding text color underlined while other links keep
                            // the theme style.
                            CompositionLocalProvider(
                                LocalLinkStyle provides LocalLinkStyle.current.copy(
                                    linkColor,
                                    linkColor,
                                    TextDecoration.Underline,
                                )
                            ) {
                                // The label shows logFile as text, but a click opens the
                                // osIntegration log path directly; it runs in a coroutine so the
                                // click handler returns immediately.
                                TaggedText(i18n.tr("log: [link]{{logFile}}[/link]", "logFile" to logFile), onLinkClick = {
                                    scope.launch {
                                        osIntegration.openPath(osIntegration.logFile)
                                    }
                                })
                            }
                        }
                    }

                    ListItem {
                        SpacedRow(0.5.unit) {
                            Text(
                                i18n.tr("version and OS: {{versionAndOs}}", "versionAndOs" to versionAndOs),
                                Modifier.alignByBaseline()
                            )
                            // Keeps the copy button on the same baseline as the version text next
                            // to it.
                            alignedByBaseline {
                                CopyToClipboardButton(
                                    versionAndOs,
                                    i18n.tr("Copy app version and OS to clipboard")
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
