/*
 * Renders the internal settings section of the settings screen. InternalSection wraps
 * InternalSettingsContent in a collapsible section, and the content reads each option from
 * SettingsViewState.Internal and sends user edits to the matching SettingsViewModel.Internal
 * callback. Most options are nullable in the state and are drawn only when a value is present.
 * Text inputs keep their own remembered TextFieldValue and pass text to the model only when the
 * text itself changes. The top-level composables before it supply labels, descriptions and
 * diagnostic links that throw exceptions, fill the heap, or close the window and request garbage
 * collection.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.LocalWindowDescriptor
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.desktop.hotkeys.format
import com.jetbrains.toolbox.internal.Diagnostics
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalAppCoroutineScope
import com.jetbrains.toolbox.ui.actions.LocalDirectShortcutResolver
import com.jetbrains.toolbox.ui.actions.UIActions
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.theme.CrystalPalette
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.frontend.FrontendSettingsEntity
import com.jetbrains.toolbox.gateway.MarketplaceInstance
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.defaultFieldPaddings
import com.jetbrains.toolbox.ui.components.gateway.ComboboxItem
import com.jetbrains.toolbox.ui.components.gateway.Combobox
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.jetbrains.crystal.ToggleButtonGroup
import org.jetbrains.crystal.ToggleButtonItem
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.decorations.highlightable
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Composable
fun RowScope.collapsibleSectionTitle() {
    Text("Internal")
}

@Composable
fun RowScope.pluginsSourceLabel() {
    Label("Plugins source:")
}

@Composable
fun RowScope.toolFeedSourceLabel() {
    Label("Tool feed source:")
}

@Composable
fun remoteFeedDescription() {
    Text("Remote feed that is distributed for end users", color = LocalContentColor.current)
}

@Composable
fun productionText() {
    Text("Production")
}

@Composable
fun remoteTestingFeedDescription() {
    Text("Remote feed that is used for testing purposes", color = LocalContentColor.current)
}

@Composable
fun stagingText() {
    Text("Staging")
}

@Composable
fun fileText() {
    Text("File")
}

@Composable
fun urlText() {
    Text("URL")
}

@Composable
fun enableMcpHubText(textModifier: Modifier) {
    Text("Enable MCP hub", modifier = textModifier)
}

@Composable
fun ColumnScope.mcpClientDescription() {
    Text("Connect Toolbox to configured servers as an MCP client and allow other applications to connect to Toolbox as an MCP server")
}

@Composable
fun RowScope.connectIjText() {
    Text("Connect IJ to Toolbox MCP")
}

@Composable
fun enableMcpKitchenSinkText(textModifier: Modifier) {
    Text("Enable MCP kitchen sink", modifier = textModifier)
}

@Composable
fun ColumnScope.kitchenSinkDescription() {
    Text("Enables internal MCP screen for debugging purposes")
}

@Composable
fun detectUiFreezesText(modifier: Modifier) {
    Text("Detect UI freezes", modifier = modifier)
}

@Composable
fun ColumnScope.increasedCpuDescription() {
    Text("Leads to increased CPU usage", color = CrystalPalette.Statuses.yellowText.current)
}

@Composable
fun ColumnScope.kitchenSinkShortcutHint() {
    val resolver = LocalDirectShortcutResolver.current

    // Uses only the first hotkey bound to the kitchen sink action. If no hotkey is bound,
    // firstOrNull yields null and the hint shows "?" in place of a shortcut.
    val kitchenSinkHotkey =
        resolver.allDirectHotkeys(UIActions.navigateToKitchenSink).firstOrNull()?.format() ?: "?"

    SecondaryText("Use the $kitchenSinkHotkey shortcut for quick access to the screen")
}

@Composable
fun RowScope.throwExceptionLink() {
    val appCs = LocalAppCoroutineScope.current
    // The click launches into the app-wide coroutine scope rather than the composition, so the
    // exception surfaces in that scope and does not break this composable.
    Link("Throw Exception", onClick = {
        appCs.launch { throwExceptionInCoroutine() }
    })
}

// Fails inside the coroutine that runs it, so the failure goes through that scope's handler.
private suspend fun throwExceptionInCoroutine(): Nothing {
    // Suspends once before throwing, so the exception is raised after the coroutine resumes and
    // not in its first synchronous step.
    yield()
    throw Exception("Hello! I'm from a coroutine.")
}

/**
 * Moves the System.gc() call onto the IO dispatcher. System.gc() is only a request, so a
 * collection is not guaranteed to run.
 */
private suspend fun runGarbageCollection() = withContext(Dispatchers.IO) { System.gc() }

@Composable
fun RowScope.fillMemoryLink() {
    Icon(GenericImageKeys.warning, tint = CrystalPalette.Statuses.yellow.current)
    HSpacer(1.unit)
    // The method reference runs on each click with no confirmation step; the warning icon before
    // it is the only cue.
    Link("Fill all the memory and die", onClick = Diagnostics::fillHeapWithZeros)
}

@Composable
fun RowScope.throwInsideComposeLink() {
    // Starts false and is remembered across recompositions. The click only flips this state, and
    // the throw happens on the next recomposition.
    var throwFromCompose by remember { mutableStateOf(false) }

    if (throwFromCompose) {
        // Throwing here happens during composition itself, so the failure goes through Compose's
        // error path rather than a coroutine handler.
        throw Exception("Hello! I'm from @Composable.")
    }

    Link("Throw Exception inside Compose", onClick = { throwFromCompose = true })
}

@Composable
fun RowScope.closeWindowLink() {
    val window = LocalWindowDescriptor.current
    // Closes the window first, then blocks the click handler until the IO-dispatched GC request
    // returns.
    Link("Close window and run GC", onClick = {
        window.close()
        runBlocking { runGarbageCollection() }
    })
}

@Composable
fun AnimatedVisibilityScope.statisticsDisabledText() {
    SecondaryText("Sending of statistics is disabled")
}

@Composable
fun InternalSection(
    state: SettingsViewState.Internal,
    model: SettingsViewModel.Internal,
    onHeaderClick: (() -> Unit)? = {},
    expanded: Boolean = false,
) {
    CollapsibleSection(
        titleContent = { Text("Internal settings") },
        accessibleContent = "Internal settings",
        expanded = expanded,
        onHeaderClick = onHeaderClick ?: {},
    ) {
        InternalSettingsContent(state, model)
    }
}

@Composable
fun InternalSettingsContent(
    state: SettingsViewState.Internal,
    model: SettingsViewModel.Internal,
) {
    // Captured once here so the kitchen sink and What's new link handlers further down can
    // navigate.
    val navigator = localNavigator.current

    // The plugins source field appears only when the state carries a source. Selecting a radio
    // item calls onPluginsSourceChange with that MarketplaceInstance.
    state.pluginsSource?.let {
        Field(
            action = {
                RadioButtonGroup(
                    items = MarketplaceInstance.values.map {
                        // Builds one radio item per MarketplaceInstance value, labelled with its
                        // moniker.
                        RadioItem(it) { Text(it.moniker) }
                    },
                    selectedValue = state.pluginsSource ?: MarketplaceInstance.PROD,
                    onCheckedChange = model::onPluginsSourceChange,
                    modifier = Modifier.padding(start = 20.dp),
                )
            },
        )
    }

    // The option list depends on build and state flags. PRODUCTION is always offered, and STAGING
    // is added only when stagingAsFeedSourceAllowed is exactly true, so null counts as not
    // allowed.
    state.toolFeedSource?.let { enabled ->
        Field(
            action = {
                RadioButtonGroup(
                    items = buildList {
                        add(RadioItem(ToolFeedSource.PRODUCTION))
                        if (state.stagingAsFeedSourceAllowed == true) {
                            add(RadioItem(ToolFeedSource.STAGING))
                        }
                        // Leaving buildList early drops FILE and URL. With allowChangingFeedSource
                        // false and staging allowed, for example, the list is just PRODUCTION and
                        // STAGING.
                        if (!Build.allowChangingFeedSource) return@buildList
                        add(RadioItem(ToolFeedSource.FILE, description = {
                            Text("Path pointing to a feed file (.feed or .feed.xz.signed)", color = LocalContentColor.current)
                            FastFadeInOut(state.toolFeedSource == ToolFeedSource.FILE) {
                                // The remembered value is seeded once from toolFeedPath, with null
                                // treated as empty. Later changes to state.toolFeedPath do not
                                // reset the field, because remember has no keys.
                                var pathState by remember { mutableStateOf(TextFieldValue(state.toolFeedPath ?: "")) }
                                // Blank text is not marked as an error. Otherwise the text must
                                // end in ".feed" or ".xz.signed", so "a.feed" and
                                // "a.feed.xz.signed" pass and "a.txt" is flagged. The model still
                                // receives the path either way.
                                Input(
                                    value = pathState,
                                    isError = pathState.text.isNotBlank() && !pathState.text.endsWith(".feed") &&
                                            !pathState.text.endsWith(".xz.signed"),
                                    modifier = Modifier.padding(top = 2.5.unit),
                                    onValueChange = {
                                        if (it.text != pathState.text) {
                                            // TextFieldValue also changes on cursor and selection
                                            // moves. Comparing the text keeps those moves from
                                            // reaching the model, and the local state below is
                                            // always updated so the caret still works.
                                            model.onToolFeedPathChange(it.text)
                                        }
                                        pathState = it
                                    }
                                )
                            }
                        }))
                        add(RadioItem(ToolFeedSource.URL, description = {
                            Text("URL pointing to a feed file (.feed.xz.signed)", color = LocalContentColor.current)
                            FastFadeInOut(state.toolFeedSource == ToolFeedSource.URL) {
                                // Seeded once from toolFeedUrl in the same way as the path field.
                                // The error check accepts blank text or text ending in
                                // ".xz.signed".
                                var urlState by remember { mutableStateOf(TextFieldValue(state.toolFeedUrl ?: "")) }
                                Input(
                                    value = urlState,
                                    isError = urlState.text.isNotBlank() && !urlState.text.endsWith(".xz.signed"),
                                    modifier = Modifier.padding(top = 2.5.unit),
                                    onValueChange = {
                                        if (it.text != urlState.text) {
                                            // Only real text edits reach onToolFeedUrlChange; the
                                            // value is passed on even while the field shows an
                                            // error.
                                            model.onToolFeedUrlChange(it.text)
                                        }
                                        urlState = it
                                    }
                                )
                            }
                        }))
                    },
                    selectedValue = model.state.value?.toolFeedSource ?: ToolFeedSource.PRODUCTION,
                    onCheckedChange = model::onToolFeedSourceChange,
                    modifier = Modifier.padding(start = 20.dp),
                )
            })
    }

    // The description follows the current flag, so toggling the switch also swaps the text between
    // the new and legacy widget wording.
    state.useNextGenWidget?.let { enabled ->
        BooleanPreference(
            title = "Use the next-gen tray widget",
            description = if (enabled) "The new one-screen widget is active" else "The legacy multi-screen widget is active",
            checked = enabled,
            onValueChange = model::onUseNextGenWidgetChange,
        )
    }

    // When the symmetrical style is enabled, no description is shown. When it is disabled, the
    // text names the Dynamic style instead.
    state.useSymmetricalAnimatedBorderStyle?.let { enabled ->
        BooleanPreference(
            title = "Use the Symmetrical animated border style",
            description = if (enabled) null else "The Dynamic style is now active",
            checked = enabled,
            onValueChange = model::onAnimatedBorderStyleChange,
        )
    }

    state.highlightRecompositions?.let { enabled ->
        BooleanPreference(
            title = "Highlight recompositions of the main content",
            checked = enabled,
            onValueChange = model::onHighlightRecompositionsChange,
        )
    }

    state.welcome?.let { enabled ->
        BooleanPreference(
            title = "Allow Welcome screen",
            description = "Adds an item to the installed tools menu to navigate to a future Welcome screen",
            checked = enabled,
            onValueChange = model::onWelcomeChange,
        )
    }

    state.showHiddenTools?.let { enabled ->
        BooleanPreference(
            title = "Show hidden tools",
            description = "JetBrains Client, Toolbox App, etc.",
            checked = enabled,
            onValueChange = model::onShowHiddenToolsChange,
        )
    }

    state.academyTab?.let { enabled ->
        BooleanPreference(
            title = "Enable Academy tab",
            description = "Enable Academy tab with JetBrains Academy course catalog",
            checked = enabled,
            onValueChange = model::onAcademyTabChange,
        )
    }

    // Always drawn, with no null check on the state, unlike most preferences in this section.
    BooleanPreference(
        state.mcpHub,
        false,
        model::onMcpHubChange,
    )

    // Maps the three toggle buttons to integer codes: -1 for Disabled, 0 for Stdio and 1 for
    // Remote. The selected code is passed to onMcpStationConnectChange as it stands.
    Field(
        action = {
            ToggleButtonGroup(
                items = listOf<ToggleButtonItem<Int>>(
                    ToggleButtonItem(-1, "Disabled"),
                    ToggleButtonItem(0, "Stdio"),
                    ToggleButtonItem(1, "Remote"),
                ), selected = state.mcpStationConnect,
                onSelectedChange = model::onMcpStationConnectChange,
            )
        },
    )

    BooleanPreference(
        state.mcpKitchenSink,
        false,
        model::onMcpKitchenSinkChange,
    )

    // The combobox offers two preset URLs but also accepts free text. The field is marked as an
    // error whenever toUriOrNull yields null for the current text.
    Field(
        action = {
            var authServiceUrlState by remember { mutableStateOf(TextFieldValue(state.authServiceUrl ?: "")) }
            Combobox(
                value = authServiceUrlState,
                items = listOf<ComboboxItem>(
                    ComboboxItem.Value("https://auth-service.example/services/oauth", null, null),
                    ComboboxItem.Value("http://localhost:8089/services/oauth", null, null),
                ),
                label = "Auth service URL",
                isError = authServiceUrlState.text.toUriOrNull() == null,
                onInput = {
                    if (it.text != authServiceUrlState.text) {
                        // Blank text is sent as null through takeIf, so clearing the field passes
                        // null to the model rather than an empty string.
                        model.onAuthServiceUrlChange(it.text.takeIf(String::isNotBlank))
                    }
                    authServiceUrlState = it
                },
            )
        },
    )

    state.browserIntegration?.let { enabled ->
        BooleanPreference(
            title = "Register Toolbox App in browsers",
            description = "Restart required",
            checked = enabled,
            onValueChange = model::onBrowserIntegrationChange,
        )
    }

    // Drawn only when the state carries a value, with the same positional call shape as the MCP
    // preferences above.
    state.frameFreezeDetectEnabled?.let { enabled ->
        BooleanPreference(
            enabled,
            false,
            model::onFrameFreezeDetectChange,
        )
    }

    // The field is seeded with the whole-millisecond value of the latency, so 1.5 seconds shows as
    // "1500".
    state.additionalLatency?.let { additionalLatency ->
        Field(
            action = {
                var latencyState by remember { mutableStateOf(TextFieldValue(additionalLatency.inWholeMilliseconds.toString())) }
                Input(
                    value = latencyState,
                    isError = latencyState.text.toIntOrNull() == null,
                    label = "Simulated network latency (ms)",
                    onValueChange = {
                        if (it.text != latencyState.text) {
                            // Only text that parses as an Int reaches the model, converted to a
                            // millisecond Duration. "250" becomes 250 ms, while "abc" or "" shows
                            // an error and leaves the model unchanged.
                            it.text.toIntOrNull()?.let { parsed ->
                                model.onAdditionalLatencyChange(parsed.toDuration(DurationUnit.MILLISECONDS))
                            }
                        }
                        latencyState = it
                    }
                )
            },
        )
    }

    state.showBandwidthUsage?.let { show ->
        BooleanPreference(
            title = "Show bandwidth usage",
            description = "Visible on every connected environment",
            checked = show,
            onValueChange = model::onShowBandwidthUsageChange
        )
    }

    state.logTransportMetrics?.let { enabled ->
        BooleanPreference(
            title = "Log metrics of Agent method calls",
            description = "Reconnection required",
            checked = enabled,
            onValueChange = model::onLogTransportMetricsChange
        )
    }

    state.multiWindowMode?.let { enabled ->
        BooleanPreference(
            title = "Use multi-window mode",
            checked = enabled,
            onValueChange = model::onMultiWindowModeChange
        )
    }

    state.advancedIDEDirectoryManagementEnabled?.let { enabled ->
        BooleanPreference(
            title = "Enable advanced IDE directory management",
            checked = enabled,
            onValueChange = model::onAdvancedIDEDirectoryManagementChange
        )
    }

    state.enableLicenseUI?.let {
        BooleanPreference(
            title = "Enable license UI",
            checked = it,
            onValueChange = model::onEnableLicenseUIChange
        )
    }

    state.useModernClientConnectionFlow?.let {
        BooleanPreference(
            title = "Use modern client connection flow",
            checked = it,
            onValueChange = model::onUseModernClientConnectionFlowChange
        )
    }

    state.enableJbidesRdIntegration?.let {
        BooleanPreference(
            title = "Enable JBIDES integration in Remote Development",
            checked = it,
            onValueChange = model::onEnableJbidesRdIntegration
        )
    }

    // The highlightable modifier ties this row to the Troubleshooting form field key, so this row
    // can be singled out by that key.
    state.detectToolsFreezes?.let { enabled ->
        BooleanPreference(
            modifier = Modifier.highlightable(FormFields.Troubleshooting),
            title = "Show troubleshooting dialog for unresponsive tool",
            checked = enabled,
            onValueChange = model::onDetectToolsFreezesChange
        )
    }

    // Bypasses the view model entirely. The checked value is read straight from
    // FrontendSettingsEntity, and the change is written through a changeDatabase wrapper around
    // setAllowFrontendProcess.
    BooleanPreference(
        title = "Allow frontend process",
        checked = FrontendSettingsEntity.allowFrontendProcess,
        onValueChange = changeDatabase<Boolean> { FrontendSettingsEntity.setAllowFrontendProcess(it) }
    )

    val layoutDirection = LocalLayoutDirection.current
    // Keeps the default start, end and bottom paddings but overrides the top with 13 dp. Start and
    // end are resolved for the current layout direction, so they swap in right-to-left layouts.
    Field(
        paddingValues = PaddingValues(
            start = defaultFieldPaddings.calculateStartPadding(layoutDirection),
            top = 13.dp,
            end = defaultFieldPaddings.calculateEndPadding(layoutDirection),
            bottom = defaultFieldPaddings.calculateBottomPadding(),
        ),
        action = {
            Link(
                text = "Open Kitchen Sink",
                onClick = {
                    navigator.navigate(Screen.KitchenSink)
                },
            )
        }
    )

    Field(
        action = {
            Link(
                text = "Test What's new\u2026",
                onClick = {
                    navigator.navigate(Screen.TestWhatsNew)
                },
            )
        }
    )

    // Both statistics links appear whenever the flag is non-null. Inside the block, it is true
    // when sending of statistics is enabled.
    state.isStatisticsEnabled?.let {
        Field(
            action = {
                Link(
                    text = "Show unsent statistics\u2026",
                    onClick = model::showUnsentStatistics,
                )
            }
        )

        // The bottom content expands into view only while statistics are disabled and shrinks away
        // when they are enabled. The force-submit link is shown in both cases.
        Field(
            bottomContent = {
                FastFadeInOut(
                    visible = !it,
                    enter = fastVerticalExpandTransition,
                    exit = fastVerticalShrinkTransition,
                ) {
                    Text("")
                }
            },
            action = {
                Link(
                    text = "Force submit statistics",
                    onClick = model::forceSubmitStatistics,
                )
            }
        )
    }

    // The field is seeded with the stored extension time in whole milliseconds. Inside
    // onValueChange, it refers to the new TextFieldValue rather than this Duration.
    state.newEnvironmentFormBusyExtensionTime?.let {
        Field(
            action = {
                var newEnvironmentFormBusyExtensionTime by remember { mutableStateOf(TextFieldValue(it.inWholeMilliseconds.toString())) }
                Input(
                    value = newEnvironmentFormBusyExtensionTime,
                    isError = newEnvironmentFormBusyExtensionTime.text.toIntOrNull() == null,
                    label = "New environment form minimum animation time (ms)",
                    onValueChange = {
                        if (it.text != newEnvironmentFormBusyExtensionTime.text) {
                            // Follows the latency field's rule: unparsable text flags an error and
                            // is not sent, and "400" is passed on as 400 ms.
                            it.text.toIntOrNull()?.let { parsed ->
                                model.onNewEnvironmentFormBusyExtensionTimeChange(
                                    parsed.toDuration(
                                        DurationUnit.MILLISECONDS
                                    )
                                )
                            }
                        }
                        newEnvironmentFormBusyExtensionTime = it
                    }
                )
            },
        )
    }
}
