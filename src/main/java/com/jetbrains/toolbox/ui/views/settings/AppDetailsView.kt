/*
 * Renders the settings screen: the wide layout hands off entirely to AppSettingsPage, while the
 * narrow layout builds its own tab host. The narrow path obtains the settings and self-update view
 * models once, publishes the view title, replays a one-time highlight request and shows a Settings
 * tab plus an About tab when about data exists. Switching tabs replaces the current navigation
 * screen and reports which tab opened and how. AppSettingsList reads the highlight controller's
 * pending state so that sections holding a highlighted field start expanded, then lays out
 * account, environment, appearance, tools, proxy, plugins, advanced and internal sections from the
 * view-model state.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.rememberComputationScope
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.TabSwitch
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitleEffect
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.ui.views.wide.AppSettingsPage
import kotlinx.coroutines.flow.collectLatest
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.LocalOnInputEventDelay
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.defaultFieldPaddings
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.ui.views.settings.components.AboutEnvironmentCard
import com.jetbrains.toolbox.ui.views.settings.components.AccountCard
import com.jetbrains.toolbox.ui.views.settings.components.AdditionalEnvironmentInformationSection
import com.jetbrains.toolbox.ui.views.settings.components.AdvancedSection
import com.jetbrains.toolbox.ui.views.settings.components.AppearanceBehaviorSection
import com.jetbrains.toolbox.ui.views.settings.components.EnterpriseAccountCard
import com.jetbrains.toolbox.ui.views.settings.components.EnterpriseCompanyCard
import com.jetbrains.toolbox.ui.views.settings.components.GoogleAccountCard
import com.jetbrains.toolbox.ui.views.settings.components.InternalSection
import com.jetbrains.toolbox.ui.views.settings.components.LeavingEnterpriseDialog
import com.jetbrains.toolbox.ui.views.settings.components.PluginsSection
import com.jetbrains.toolbox.ui.views.settings.components.ProxySection
import com.jetbrains.toolbox.ui.views.settings.components.ToolsSection
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.decorations.HighlightState
import org.jetbrains.crystal.decorations.highlightable
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.SpacedColumn

/**
 * Settings renderer that pulls its view models from the shared view manager on demand rather than
 * owning them.
 */
class AppDetailsView(
    private val toolboxAppViewManager: ToolboxAppViewManager
) : UiRenderer<Screen.Settings> {

    @Composable
    override fun renderWide(data: Screen.Settings) {
        // The wide layout takes none of the view models, highlight handling or tab logic that
        // render sets up below.
        AppSettingsPage(data)
    }

    @Composable
    override fun render(data: Screen.Settings) {
        // This scope is handed to the settings view model factory, so the model's work is tied to
        // this composition.
        val computationScope = rememberComputationScope()
        // The keyless remember creates each view model once per composition of this renderer, so a
        // new data value does not build a fresh model.
        val settingsViewModel = remember { toolboxAppViewManager.settingsViewModel(computationScope) }
        val selfUpdateModel = remember { toolboxAppViewManager.selfUpdateViewModel() }
        val settingsTabViewState by settingsViewModel.state.collectAsState()

        // The heading follows the view-model state, while the navigation title comes from the tab
        // the screen was opened with; a tab switch replaces the screen, so that title tracks the
        // new tab.
        ViewTitleEffect(
            ViewTitle(
                title = settingsTabViewState.title,
                navigationTitle = data.initialSelectedTab.toTitle()
            )
        )

        // The requested highlight is applied only on the first composition of this screen
        if (!data.highlightConsumed) {
            // The flag lives on the screen object and is set before the request, so later
            // recompositions of the same screen skip this block instead of re-requesting the
            // highlight.
            data.highlightConsumed = true
            // A null field requests nothing; otherwise AppSettingsList sees the request as a
            // pending highlight state and uses it to pre-expand sections.
            data.initialHighlightedField?.let { LocalHighlightController.current.request(it) }
        }

        View(
            data,
            content = {
                val i18n = localI18n.current
                val initialSelectedTab = data.initialSelectedTab
                val navigateBackOnLogin = data.navigateBackOnLogin
                val selfUpdateState by selfUpdateModel.state.collectAsState()

                val tabs = listOfNotNull(
                    TabSwitchItemTitleImpl(
                        title = i18n.tr("Settings"),
                        enabled = true,
                        // The tab lists scroll themselves; the scrolling tab host around them would nest two.
                        scrollable = false,
                        contentPadding = PaddingValues(),
                        content = {
                            CompositionLocalProvider(LocalOnInputEventDelay provides 400L) {
                                // No dev environment model is passed here, so the additional
                                // environment section never appears in this tab; every input
                                // inside receives the delay value 400L through
                                // LocalOnInputEventDelay.
                                AppSettingsList(
                                    null,
                                    model = settingsViewModel,
                                    selfUpdateModel = selfUpdateModel
                                )
                            }
                        },
                    ),
                    settingsViewModel.about?.let {
                        // When about is null this element is null and listOfNotNull drops it,
                        // leaving tabs with a single Settings entry.
                        TabSwitchItemTitleImpl(
                            title = i18n.tr("About"),
                            enabled = true,
                            scrollable = false,
                            contentPadding = PaddingValues(),
                            content = {
                                AboutApp(selfUpdateState, it)
                            },
                        )
                    }
                )

                val navigator = localNavigator.current
                val onTabSwitch = remember(navigator, settingsViewModel) {
                    { newTabIndex: Int, eventGenerator: EventGenerator? ->
                        navigator.replace(
                            Screen.Settings(SettingsTabs.entries[newTabIndex])
                        )
                        // The new index is used directly as an ordinal into SettingsTabs.entries,
                        // so the order of the tabs built above must match that enum order; for
                        // telemetry, index 0 reports SETTINGS, any other index reports ABOUT, and
                        // a missing event generator is reported as a mouse action.
                        settingsViewModel.onTabSwitch(
                            if (newTabIndex == 0) FusEnums.UITab.SETTINGS else FusEnums.UITab.ABOUT,
                            (eventGenerator ?: EventGenerator.Mouse).toFusUIGenerator()
                        )
                    }
                }

                TabSwitch(
                    items = tabs,
                    // The account and internal sections sit in the Settings tab, so a tab past the built ones opens it.
                    selectedTabIndex = initialSelectedTab.ordinal.takeIf { it < tabs.size } ?: 0,
                    onSwitch = onTabSwitch,
                )

                LaunchedEffect(navigateBackOnLogin) {
                    // The effect is keyed on the flag, so it restarts when the flag changes and
                    // simply ends when navigation back is not wanted.
                    if (navigateBackOnLogin.not()) return@LaunchedEffect

                    // Each emission of the automatic-login flow pops this screen; if there is no
                    // accounts model or no flow, the safe calls skip collection and nothing
                    // happens.
                    settingsViewModel.accounts?.loggedInAutomatically?.collectLatest {
                        navigator.back()
                    }
                }
            }
        )
    }
}

/**
 * Every model is optional: account, environment and settings sections need both the settings and
 * self-update models, and the extra environment section needs only the dev environment model, so
 * passing all nulls yields an empty scrolling column.
 */
@Composable
fun AppSettingsList(
    devEnvironmentViewModel: DevEnvironmentViewModel?,
    model: SettingsViewModel?,
    selfUpdateModel: SelfUpdateViewModel?,
    scrollableColumnPadding: PaddingValues = PaddingValues(horizontal = 1.unit, vertical = 2.5.unit)
) {
    // Access highlight state to respect deep-link highlights.
    val highlightController = LocalHighlightController.current
    // Collecting the controller state means a new highlight request recomposes this list.
    val pendingHighlight by highlightController.state.collectAsState()
    // Only an unclaimed pending highlight whose event id is a FormFields value counts; any other
    // state, a claimed request or a foreign id gives null and expands nothing.
    val pendingField =
        (pendingHighlight as? HighlightState.Pending)?.takeIf { !it.claimed }?.event?.id as? FormFields

    // Use rememberSaveable for global state to preserve across navigation, but remember for local state.
    // If there's a pending highlight, start with those sections expanded locally.
    val toolsExpandedGlobalState = rememberSaveable { mutableStateOf(false) }
    // Seeded once from the pending field, for example a ShellScripts or DiskUsage highlight opens
    // Tools; the keyless remember ignores highlights that arrive after the first composition.
    val toolsExpandedLocalState = remember {
        mutableStateOf(
            pendingField == FormFields.ShellScripts || pendingField == FormFields.DiskUsage
        )
    }
    // The saved flag survives navigation while the local one only records highlight seeding, and a
    // section shows expanded when either is true.
    val proxyExpandedGlobalState = rememberSaveable { mutableStateOf(false) }
    val proxyExpandedLocalState = remember {
        mutableStateOf(pendingField == FormFields.Proxy)
    }
    val internalExpandedGlobalState = rememberSaveable { mutableStateOf(false) }
    val internalExpandedLocalState = remember {
        mutableStateOf(pendingField == FormFields.Troubleshooting)
    }

    ScrollableColumn(padding = scrollableColumnPadding) {
        SpacedColumn(1.5.unit) {
            // Accounts and the about-environment card are built only when both models exist.
            if (model != null && selfUpdateModel != null) {
                val settingsState by model.state.collectAsState()
                val accountsModel = model.accounts
                val accountsSnapshot = settingsState.accounts
                // The account block needs both the accounts model and its state snapshot, and the
                // whole column is the highlight target for the Account field.
                if (accountsModel != null && accountsSnapshot != null) {
                    SpacedColumn(
                        1.5.unit,
                        Modifier.highlightable(target = FormFields.Account)
                    ) {
                        // Holds the last non-null enterprise state, starting from the first
                        // snapshot, and is updated by the effect below.
                        val enterpriseAccount = remember { mutableStateOf(accountsSnapshot.enterprise) }

                        // Visibility follows the live snapshot, but the body reads the retained
                        // value, so during the exit animation the cards still have data to draw.
                        FadeInOut(
                            visible = accountsSnapshot.enterprise != null,
                            enter = defaultVerticalExpandTransition,
                            exit = defaultVerticalShrinkTransition
                        ) {
                            enterpriseAccount.value?.let { enterpriseAccountState ->
                                SpacedColumn(1.5.unit) {
                                    // Saved so an open leave dialog survives navigation and
                                    // recreation.
                                    val showExitEnterpriseDialog = rememberSaveable { mutableStateOf(false) }
                                    // A state with an account shows the personal enterprise card,
                                    // otherwise the company card; both only open the leave dialog.
                                    if (enterpriseAccountState.account != null)
                                        EnterpriseAccountCard(
                                            state = enterpriseAccountState,
                                            onLeaveClick = remember<() -> Unit>(showExitEnterpriseDialog) {
                                                return@remember {
                                                    showExitEnterpriseDialog.value = true
                                                }
                                            }
                                        )
                                    else EnterpriseCompanyCard(
                                        state = enterpriseAccountState,
                                        onLeaveClick = remember<() -> Unit>(showExitEnterpriseDialog) {
                                            return@remember {
                                                showExitEnterpriseDialog.value = true
                                            }
                                        }
                                    )

                                    if (showExitEnterpriseDialog.value) {
                                        // Confirming goes to the accounts model's leaveEnterprise,
                                        // while dismissing closes the dialog and ignores which
                                        // input triggered it.
                                        LeavingEnterpriseDialog(
                                            remember(accountsModel) { accountsModel::leaveEnterprise },
                                            remember(showExitEnterpriseDialog) {
                                                return@remember { _: FusEnums.UIGenerator ->
                                                    showExitEnterpriseDialog.value = false
                                                }
                                            }
                                        )
                                    }
                                    AccountSeparator()
                                }
                            }
                        }

                        // Keeps the last enterprise state so the card stays filled while fading out.
                        LaunchedEffect(accountsSnapshot.enterprise) {
                            // Each change of the snapshot restarts this effect, and a null value
                            // is skipped, so the retained state is never cleared.
                            accountsSnapshot.enterprise?.let {
                                enterpriseAccount.value = it
                            }
                        }

                        FadeInOut(
                            visible = accountsSnapshot.jetBrainsAccount != null,
                            enter = defaultVerticalExpandTransition,
                            exit = defaultVerticalShrinkTransition
                        ) {
                            // Unlike the enterprise block, this body reads the live snapshot, so
                            // once the account turns null the exit animation has no card content
                            // to show.
                            accountsSnapshot.jetBrainsAccount?.let { jetBrainsAccount ->
                                SpacedColumn(1.5.unit) {
                                    AccountCard(
                                        state = jetBrainsAccount,
                                        model = accountsModel
                                    )
                                    AccountSeparator()
                                }
                            }
                        }

                        // Shown for internal JetBrains accounts or a logged-in Google account
                        val googleShouldBeVisibleForHighlight =
                            (accountsSnapshot.jetBrainsAccount as? SettingsViewState.JetBrainsAccount.LoggedIn)
                                ?.isInternal == true ||
                                accountsSnapshot.googleAccount is SettingsViewState.GoogleAccount.LoggedIn
                        // The card receives the Google account state whatever it is, so an
                        // internal JetBrains login with a logged-out Google account shows the card
                        // in its logged-out form.
                        FadeInOut(
                            visible = googleShouldBeVisibleForHighlight,
                            enter = defaultVerticalExpandTransition,
                            exit = defaultVerticalShrinkTransition
                        ) {
                            SpacedColumn(1.5.unit) {
                                GoogleAccountCard(
                                    state = accountsSnapshot.googleAccount,
                                    model = accountsModel
                                )
                                AccountSeparator()
                            }
                        }
                    }
                }
                // Shown only when the state carries environment information; the log-files action
                // goes straight to the settings model.
                settingsState.aboutEnvironment?.let {
                    AboutEnvironmentCard(
                        state = it,
                        onShowLogFilesClick = remember(model) { model::onShowLogFilesClick }
                    )
                }
            }

            // Needs both the dev environment model and its additional information, and sits
            // between the account block and the settings sections.
            devEnvironmentViewModel?.let {
                it.additionalInformation?.let { environmentState ->
                    AdditionalEnvironmentInformationSection(environmentState)
                }
            }

            // This second block collects both states again, so changes to either recompose the
            // sections below.
            if (model != null && selfUpdateModel != null) {
                val settings by model.state.collectAsState()
                val appUpdates by selfUpdateModel.state.collectAsState()

                val appearanceModel = model.appearance
                val appearanceState = settings.appearance
                // Appearance needs both its model and its state, and also receives the advanced
                // settings and self-update state and model.
                if (appearanceModel != null && appearanceState != null) {
                    AppearanceBehaviorSection(
                        state = appearanceState,
                        model = appearanceModel,
                        advancedSettingsState = settings.advanced,
                        selfUpdateState = appUpdates,
                        selfUpdateModel = selfUpdateModel
                    )
                }

                // Tools appears whenever its state exists and takes model.tools without a null
                // check.
                settings.tools?.let { tools ->
                    val viewModel = model.tools
                    val expanded = toolsExpandedGlobalState.value || toolsExpandedLocalState.value
                    ToolsSection(
                        state = tools,
                        model = viewModel,
                        onHeaderClick = remember(toolsExpandedGlobalState, model) {
                            {
                                // The flags are read at click time because the lambda is
                                // remembered, so a captured expanded value would go stale; for
                                // example, global false and local true from a highlight counts as
                                // expanded, so a click collapses it without telemetry.
                                val currentlyExpanded =
                                    toolsExpandedGlobalState.value || toolsExpandedLocalState.value
                                if (!currentlyExpanded) {
                                    // Notify only when expanding; collapsing should not log expand telemetry
                                    model.tools.onSectionExpand(FusEnums.UIGenerator.MOUSE)
                                }
                                // Both flags get the same value so their OR equals the new state,
                                // which also clears any highlight-seeded expansion on collapse.
                                toolsExpandedGlobalState.value = !currentlyExpanded
                                toolsExpandedLocalState.value = !currentlyExpanded
                            }
                        },
                        expanded = expanded
                    )
                }

                // Proxy mirrors the Tools toggle and is also the highlight target for the Proxy
                // field, whose pending request seeded its local flag.
                settings.proxy?.let { proxy ->
                    val viewModel = model.proxy
                    val expanded = proxyExpandedGlobalState.value || proxyExpandedLocalState.value
                    ProxySection(
                        modifier = Modifier.highlightable(target = FormFields.Proxy),
                        state = proxy,
                        model = viewModel,
                        onHeaderClick = remember(proxyExpandedGlobalState, model) {
                            {
                                // Read both flags at click time for the same reason as Tools: the
                                // remembered lambda would otherwise see stale values.
                                val currentlyExpanded =
                                    proxyExpandedGlobalState.value || proxyExpandedLocalState.value
                                if (!currentlyExpanded) {
                                    // Notify only when expanding; collapsing should not log expand telemetry
                                    model.proxy.onSectionExpand(FusEnums.UIGenerator.MOUSE)
                                }
                                proxyExpandedGlobalState.value = !currentlyExpanded
                                proxyExpandedLocalState.value = !currentlyExpanded
                            }
                        },
                        expanded = expanded
                    )
                }

                val pluginsState = settings.plugins
                val pluginsModel = model.plugins
                // Plugins requires both state and model and has no collapsible header.
                if (pluginsState != null && pluginsModel != null) {
                    PluginsSection(
                        state = pluginsState,
                        model = pluginsModel
                    )
                }

                // Advanced settings depend only on their state being present and take
                // model.advanced as is.
                settings.advanced?.let { advancedSettings ->
                    AdvancedSection(
                        state = advancedSettings,
                        model = model.advanced
                    )
                }

                val internalModel = model.internal
                val internalState = settings.internal
                // Internal settings appear only when both the model and the state exist, and a
                // Troubleshooting highlight seeds them expanded.
                if (internalModel != null && internalState != null) {
                    val expanded = internalExpandedGlobalState.value || internalExpandedLocalState.value
                    InternalSection(
                        state = internalState,
                        model = internalModel,
                        onHeaderClick = remember(internalExpandedGlobalState, model) {
                            {
                                val currentlyExpanded =
                                    internalExpandedGlobalState.value || internalExpandedLocalState.value
                                // The callback reaches the model through a safe call again, so a
                                // missing internal model skips telemetry but still toggles the
                                // flags.
                                if (!currentlyExpanded) {
                                    // Notify only when expanding; collapsing should not log expand telemetry
                                    model.internal?.onSectionExpand(FusEnums.UIGenerator.MOUSE)
                                }
                                internalExpandedGlobalState.value = !currentlyExpanded
                                internalExpandedLocalState.value = !currentlyExpanded
                            }
                        },
                        expanded = expanded
                    )
                }
            }
        }
    }
}

/**
 * Separator indented by the shared form-field start and end paddings.
 */
@Composable
private fun AccountSeparator() {
    // The start and end paddings are resolved against the current layout direction, so they land
    // on the correct sides in right-to-left layouts.
    ViewSeparator(
        PaddingValues(
            start = defaultFieldPaddings.calculateStartPadding(LocalLayoutDirection.current),
            end = defaultFieldPaddings.calculateEndPadding(LocalLayoutDirection.current)
        )
    )
}

/**
 * Maps the settings navigation tabs to their localized headings.
 */
internal fun SettingsTabs.toTitle(): LocalizableString = when (this) {
    SettingsTabs.Settings -> trl("Settings")
    SettingsTabs.About -> trl("About")
    SettingsTabs.Account -> trl("Account")
    // The Internal tab's heading differs from its enum name, reading Internal Settings.
    SettingsTabs.Internal -> trl("Internal Settings")
}
