/*
 * Builds the About section of the settings in two forms: a standalone island view with its own
 * footer, and a content block plus a separate footer for a page host. Both forms show the app
 * card, a link that collects logs, an optional daemon status block and a list of external links.
 * The daemon status block is shown only while the internal settings flag is on. That block asks
 * the daemon for its status once per client holder and keeps the answer in remembered state. The
 * log link swaps itself for a loader while the Job returned by the model runs.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight

import com.jetbrains.app.daemon.endpoints.system.client.daemonSystemApi
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateIcons
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.ui.EnvironmentStateColorPaletteImpl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.REPORT_ISSUE_URL
import com.jetbrains.toolbox.ui.toThemeColor
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.HomepageLink
import com.jetbrains.toolbox.ui.components.ToolLink
import com.jetbrains.toolbox.ui.components.ToolLinksList
import com.jetbrains.toolbox.ui.components.layout.views.IslandViewBodyLayout
import com.jetbrains.toolbox.ui.components.layout.views.IslandViewFooter
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.page.components.PageSection
import com.jetbrains.toolbox.ui.views.settings.components.AppCard
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import java.nio.file.Files

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import okio.Path.Companion.toOkioPath

import org.jetbrains.crystal.Link
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalLinkStyle
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Vertical gap between the log link and the daemon status block in the page layout.
 */
private val AboutSectionGap = 1.5.unit

/**
 * Fallback status built from the Inactive palette. It is shown until the daemon answers, and
 * whenever no daemon client holder exists.
 */
private val unknownDaemonStatus = ConnectionStatus(
    toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor),
    toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).backgroundColor),
    trl("Unknown"),
    EnvironmentStateIcons.Offline,
    false
)

/**
 * Internal, so other files in the module can reuse it. The daemon block switches to it only after
 * a status call succeeds.
 */
internal val activeDaemonStatus = ConnectionStatus(
    toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).foregroundColor),
    toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).backgroundColor),
    trl("Active"),
    EnvironmentStateIcons.Active,
    false
)

/**
 * The second lambda passed to IslandViewBodyLayout supplies the footer, so this form needs no
 * separate footer call. Separators sit between the blocks, and the daemon block brings its own
 * separator so none is left dangling when the block is hidden.
 */
@Composable
fun AboutApp(updates: SelfUpdateViewState, model: SettingsViewModel.About) {
    IslandViewBodyLayout({
        ScrollableColumn(padding = PaddingValues(2.5.unit)) {
            AppCard(
                model.state,
                updates,
                onShowLogFilesClick = model::onShowLogFilesClick
            )
            ViewSeparator()
            CollectAllLogsLink(model)
            // collectAsState subscribes to the settings flow, so turning the internal flag on or
            // off recomposes this column and adds or removes the daemon block.
            val settingsState by LocalSettingsManager.current.settings.collectAsState()
            if (settingsState.internal.enabled) {
                ViewSeparator()
                DaemonStatus()
            }
            ViewSeparator()
            AboutToolLinks(model)
        }
    }) {
        AboutAppFooter(model)
    }
}

/**
 * Being an extension of ColumnScope, this places its sections straight into the caller's column,
 * grouped by PageSection instead of separators. The host must add AboutAppPageFooter itself.
 */
@Composable
fun ColumnScope.AboutAppContent(updates: SelfUpdateViewState, model: SettingsViewModel.About) {
    PageSection {
        AppCard(
            model.state,
            updates,
            onShowLogFilesClick = model::onShowLogFilesClick
        )
    }

    PageSection {
        SpacedColumn(AboutSectionGap) {
            CollectAllLogsLink(model)
            val settingsState by LocalSettingsManager.current.settings.collectAsState()
            if (settingsState.internal.enabled) {
                DaemonStatus()
            }
        }
    }

    PageSection {
        AboutToolLinks(model)
    }
}

/**
 * Each link reports a tag to model.onLinkClick when clicked. The FAQ link and the keyboard
 * navigation link both report "documentation", so the model cannot tell those two clicks apart.
 */
@Composable
private fun AboutToolLinks(model: SettingsViewModel.About) {
    val i18n = LocalI18n.current

    ToolLinksList {
        HomepageLink(
            WellKnownApplications.toolbox,
            "Toolbox App",
            i18n.tr("https://jb.gg/toolbox-app")
        ) {
            model.onLinkClick("homepage")
        }

        ToolLink(ProductOverviewAdditionalLink("documentation", i18n.tr("FAQ"), "https://links.example/toolbox-app-faq")) {
            model.onLinkClick("documentation")
        }

        ToolLink(ProductOverviewAdditionalLink("documentation", i18n.tr("Keyboard navigation"), "https://links.example/toolbox-app-shortcuts")) {
            model.onLinkClick("documentation")
        }
        ToolLink(ProductOverviewAdditionalLink("blog", i18n.tr("Blog and social media"), "https://links.example/toolbox-app-social")) {
            model.onLinkClick("blog")
        }
        ToolLink(ProductOverviewAdditionalLink("issuetracker", i18n.tr("Report an issue"), REPORT_ISSUE_URL)) {
            model.onLinkClick("issuetracker")
        }
    }
}

/**
 * The island form wraps the shared footer content in IslandViewFooter, while AboutAppPageFooter
 * renders the same content unwrapped.
 */
@Composable
private fun AboutAppFooter(model: SettingsViewModel.About) {
    IslandViewFooter {
        AboutFooterContent(model)
    }
}

@Composable
fun AboutAppPageFooter(model: SettingsViewModel.About) {
    AboutFooterContent(model)
}

@Composable
private fun AboutFooterContent(model: SettingsViewModel.About) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val buildYear = model.state.buildDate.toLocalDateTime(TimeZone.currentSystemDefault()).year

    WithContentColor(contentColor = CrystalPalette.General.secondaryText) {
        Column {
            // The text between the link tags becomes clickable. A click first notifies the model,
            // then navigates to the third-party screen.
            TaggedText(i18n.tr("Powered by [link]open-source software[/link]"), onLinkClick = {
                model.onThirdPartyLinkClick()
                navigator.navigate(Screen.ThirdParty)
            })

            VSpacer(0.5.unit)
            Text("Copyright © 2016-$buildYear Example Software s.r.o.")
        }
    }
}

@Composable
private fun DaemonStatus() {
    val i18n = LocalI18n.current
    val osIntegrationManager = LocalOsIntegration.current
    // When no holder exists, no request is made and the status stays Unknown.
    val clientHolder = DaemonClientHolder.singleOrNull()
    // Holds the text of the last status response for the tooltip. It stays null, showing the
    // fallback text, until a request succeeds.
    var checkStatusMessage by remember { mutableStateOf<String?>(null) }
    var connectionStatus by remember { mutableStateOf(unknownDaemonStatus) }
    // The directory is checked only once, when this composable first enters composition. A log
    // directory created later shows no link until the block leaves and re-enters composition.
    val daemonLogsDirExist = remember { Files.exists(DaemonPaths.logDirectory) }

    if (clientHolder != null) {
        val rhizomeContext = LocalRhizomeContext.current
        // Keyed on the holder, so the API wrapper is rebuilt only when a different client holder
        // appears.
        val systemApi = remember(clientHolder) { daemonSystemApi(clientHolder.daemonClient) }

        // Restarting on a new holder cancels any request still in flight. The call runs inside the
        // context taken from LocalRhizomeContext.
        LaunchedEffect(clientHolder) {
            withContext(rhizomeContext) {
                // Ask the daemon for its status and show it as active once it answers
                try {
                    checkStatusMessage = systemApi.status().toString()
                    connectionStatus = activeDaemonStatus
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The status stays Unknown when the request fails.
                }
            }
        }
    } else {
        // Without a client, any earlier Active status is reset to Unknown on recomposition.
        connectionStatus = unknownDaemonStatus
    }

    SpacedColumn(1.5.unit) {
        SpacedRow(1.unit) {
            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.h3.copy(fontWeight = FontWeight.Bold),) {
                Text(i18n.tr("JetBrains Daemon"))
            }

            TooltipArea(checkStatusMessage ?: i18n.tr("No details available")) {
                ConnectionStatus(connectionStatus)
            }
        }

        // The value is read from the remembered check, so the link's visibility does not change
        // while the block stays composed.
        if (daemonLogsDirExist) {
            Link(i18n.tr("Show daemon logs")) {
                osIntegrationManager.openPath(DaemonPaths.logDirectory.toOkioPath())
            }
        }
    }
}

@Composable
private fun CollectAllLogsLink(model: SettingsViewModel.About) {
    val i18n = LocalI18n.current
    val text = i18n.tr("Collect logs and diagnostic data")
    LinkWithLoader(text, i18n.tr("Collecting logs and diagnostic data…"), model::onCollectLogFilesClick)
}

/**
 * A remembered Job decides what is shown: the link while it is null, the loader while it is set.
 * The model's click handler returns the Job that drives this state.
 */
@Composable
private fun LinkWithLoader(text: String, textOnLoading: String, onClick: () -> Job) {
    val job = remember { mutableStateOf<Job?>(null) }
    job.value?.let { jobState ->
        LaunchedEffect(jobState) {
            jobState.join()
            job.value = null
        }
        val linkStyle = LocalLinkStyle.current
        // The loader takes the link color so it matches the link it replaces.
        Loader(color = linkStyle.color.current) {
            Text(textOnLoading, color = linkStyle.color.current)
        }
    } ?: run {
        Link(text) {
            // While a Job is set the link is not composed, so a second click cannot start a
            // parallel collection.
            job.value = onClick()
        }
    }
}
