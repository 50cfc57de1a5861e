/*
 * Renders the settings screen as a tabbed page whose available tabs depend on which parts of the
 * settings view model are present. The requested tab from Screen.Settings is checked against those
 * tabs, and the page falls back to the first tab when it is missing, replacing the navigation
 * entry to match. Tab selection and rendering use string ids, which the private helpers map to
 * SettingsTabs and to the usage-statistics tab enum. These ids must stay in step across the tab
 * list, the when branches and all three mappers. The General and Account tabs each lay out their
 * sections from nullable slices of SettingsViewState, skipping any slice that is null.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.localToolboxAppViewManager
import com.jetbrains.toolbox.ui.rememberComputationScope
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitleEffect
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.ui.page.components.PageChrome
import com.jetbrains.toolbox.ui.page.components.Page
import com.jetbrains.toolbox.ui.page.components.PageSection
import com.jetbrains.toolbox.ui.page.components.TabModel
import com.jetbrains.toolbox.ui.page.components.TabbedPageHeader
import com.jetbrains.toolbox.ui.page.spec.PageTitleSpec
import com.jetbrains.toolbox.ui.views.settings.AboutAppContent
import com.jetbrains.toolbox.ui.views.settings.AboutAppPageFooter
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.ui.views.settings.components.AboutEnvironmentCard
import com.jetbrains.toolbox.ui.views.settings.components.AccountCard
import com.jetbrains.toolbox.ui.views.settings.components.AdvancedSection
import com.jetbrains.toolbox.ui.views.settings.components.AppearanceBehaviorContent
import com.jetbrains.toolbox.ui.views.settings.components.EnterpriseAccountCard
import com.jetbrains.toolbox.ui.views.settings.components.EnterpriseCompanyCard
import com.jetbrains.toolbox.ui.views.settings.components.GoogleAccountCard
import com.jetbrains.toolbox.ui.views.settings.components.InternalSettingsContent
import com.jetbrains.toolbox.ui.views.settings.components.LeavingEnterpriseDialog
import com.jetbrains.toolbox.ui.views.settings.components.PluginsContent
import com.jetbrains.toolbox.ui.views.settings.components.ProxySection
import com.jetbrains.toolbox.ui.views.settings.components.ToolsContent
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import kotlinx.coroutines.flow.collectLatest

import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.decorations.HighlightState
import org.jetbrains.crystal.decorations.highlightable
import org.jetbrains.crystal.decorations.LocalHighlightController

@Composable
fun AppSettingsPage(data: Screen.Settings) {
    val highlightController = LocalHighlightController.current
    val viewManager = localToolboxAppViewManager.current
    val localCS = rememberComputationScope()
    // remember has no keys, so the view model is created once for this page's time in the
    // composition, bound to localCS, and is not rebuilt when data changes.
    val settingsViewModel = remember { viewManager.settingsViewModel(localCS) }
    val aboutPageModel = remember { viewManager.selfUpdateViewModel() }
    val model by settingsViewModel.state.collectAsState()
    // The title follows the requested tab, not activeTab, so after a fallback it is corrected only
    // by the replaced screen that the effect below navigates to.
    ViewTitleEffect(ViewTitle(toTitle(data.initialSelectedTab)))

    // highlightConsumed is a flag on the screen object itself, so setting it first means the
    // highlight is requested only once per screen instance, even though this runs during every
    // recomposition.
    if (!data.highlightConsumed) {
        data.highlightConsumed = true
        data.initialHighlightedField?.let(highlightController::request)
    }

    val navigator = localNavigator.current
    val selectedTab = data.initialSelectedTab
    val selectedTabId = toTabId(selectedTab)
    val internal = settingsViewModel.internal
    val internalSettings = model.`internal`
    val aboutModel = settingsViewModel.about

    // General and Account are always listed, so the list is never empty. Help needs the about
    // model, and Internal needs both the internal model and its state. Insertion order is header
    // order.
    val tabs = buildList {
        add(TabModel("general", trl("General")))
        add(TabModel("account", trl("Account")))
        if (aboutModel != null) add(TabModel("help", trl("Help")))
        if (internal != null && internalSettings != null) add(TabModel("internal", trl("Internal")))
    }

    // Example: Internal is requested but settingsViewModel.internal is null, so "internal" is not
    // in tabs and activeTab becomes "general"; tabs.first() cannot throw here.
    val activeTab = if (tabs.any { it.id == selectedTabId }) selectedTabId else tabs.first().id

    // Keyed on both ids, this reruns whenever either changes, so the navigation entry is rewritten
    // to the tab actually shown.
    LaunchedEffect(activeTab, selectedTabId) {
        if (activeTab != selectedTabId) {
            navigator.replace(Screen.Settings(toSettingsTabs(activeTab)))
        }
    }

    Page {
        PageChrome.Scrollable(
            header = {
                TabbedPageHeader(
                    title = PageTitleSpec.Text(trl("Settings")),
                    tabs = tabs,
                    selectedTabId = activeTab,
                    onSelectTab = { id, generator ->
                        navigator.replace(Screen.Settings(toSettingsTabs(id)))
                        settingsViewModel.onTabSwitch(toUITab(id), generator.toFusUIGenerator())
                    },
                )
            },
            footer = if (activeTab == "help" && aboutModel != null)
                ({ AboutAppPageFooter(aboutModel) })
            else null,
        ) {
            // An id with no branch here would render an empty body.
            when (activeTab) {
                "general" -> GeneralTabContent(settingsViewModel, model, aboutPageModel)
                "account" -> AccountTabContent(settingsViewModel, model)
                "help" -> aboutModel?.let { about ->
                    val state by aboutPageModel.state.collectAsState()
                    AboutAppContent(updates = state, model = about)
                }
                "internal" -> {
                    // Repeats the same check that added the Internal tab, which also gives the
                    // smart casts needed for the call below.
                    if (internal != null && internalSettings != null) {
                        PageSection {
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                InternalSettingsContent(
                                    state = internalSettings,
                                    model = internal,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // collectLatest suspends for as long as the effect lives and goes back on each emission of
    // loggedInAutomatically; when accounts is null, nothing is collected.
    LaunchedEffect(data.navigateBackOnLogin) {
        if (data.navigateBackOnLogin) {
            settingsViewModel.accounts?.loggedInAutomatically?.collectLatest { navigator.back() }
        }
    }
}

/**
 * For the four known ids this is the inverse of toSettingsTabs.
 */
private fun toTabId(tab: SettingsTabs): String = when (tab) {
    SettingsTabs.Settings -> "general"
    SettingsTabs.About -> "help"
    SettingsTabs.Account -> "account"
    SettingsTabs.Internal -> "internal"
}

/**
 * Any id other than the three listed, including "general", maps to SettingsTabs.Settings.
 */
private fun toSettingsTabs(tabId: String): SettingsTabs = when (tabId) {
    "account" -> SettingsTabs.Account
    "help" -> SettingsTabs.About
    "internal" -> SettingsTabs.Internal
    else -> SettingsTabs.Settings
}

/**
 * Mirrors toSettingsTabs for the statistics enum, so an unknown id is reported as GENERAL.
 */
private fun toUITab(tabId: String): FusEnums.UITab = when (tabId) {
    "account" -> FusEnums.UITab.ACCOUNT
    "help" -> FusEnums.UITab.HELP
    "internal" -> FusEnums.UITab.INTERNAL
    else -> FusEnums.UITab.GENERAL
}

@Composable
private fun ColumnScope.GeneralTabContent(
    model: SettingsViewModel,
    settings: SettingsViewState,
    aboutPageModel: SelfUpdateViewModel,
) {
    val i18n = localI18n.current
    val selfUpdates by aboutPageModel.state.collectAsState()

    val highlightController = LocalHighlightController.current
    val pending by highlightController.state.collectAsState()
    // The field id is taken only while a highlight is pending and not yet claimed; otherwise it is
    // null.
    val highlightedField = (pending as? HighlightState.Pending)
        ?.takeIf { !it.claimed }
        ?.event?.id
    var isProxyExpanded by rememberSaveable { mutableStateOf(false) }
    // Computed only on first composition, so the proxy section opens when the page arrives with a
    // pending Proxy highlight. Unlike isProxyExpanded, this flag is not saveable.
    var isForceExpand by remember { mutableStateOf(highlightedField == FormFields.Proxy) }
    val proxyExpanded = isProxyExpanded || isForceExpand

    // Appearance and Plugins need both their state and their model slice; Tools and Advanced need
    // only their state.
    settings.appearance?.let { appearance ->
        model.appearance?.let { appearanceModel ->
            PageSection(
                title = { Text(i18n.tr("Appearance and Behavior")) },
            ) {
                AppearanceBehaviorContent(
                    appearance, appearanceModel, settings.advanced, selfUpdates, aboutPageModel,
                )
            }
        }
    }
    settings.tools?.let { tools ->
        PageSection(
            title = { Text(i18n.tr("Tools")) },
        ) {
            ToolsContent(tools, model.tools)
        }
    }
    settings.plugins?.let { plugins ->
        model.plugins?.let { pluginsModel ->
            PageSection(
                title = { Text(i18n.tr("Plugins")) },
            ) {
                PluginsContent(plugins, pluginsModel)
            }
        }
    }
    settings.proxy?.let { proxy ->
        PageSection(
            modifier = Modifier.highlightable(FormFields.Proxy),
        ) {
            ProxySection(
                proxy, model.proxy,
                onHeaderClick = {
                    if (!proxyExpanded) {
                        model.proxy.onSectionExpand(FusEnums.UIGenerator.MOUSE)
                    }
                    isForceExpand = !proxyExpanded
                    isProxyExpanded = !proxyExpanded
                },
                expanded = proxyExpanded,
            )
        }
    }
    settings.advanced?.let { advanced ->
        PageSection {
            AdvancedSection(advanced, model.advanced)
        }
    }
}

@Composable
private fun ColumnScope.AccountTabContent(
    model: SettingsViewModel,
    settings: SettingsViewState,
) {
    settings.accounts?.let { accounts ->
        model.accounts?.let { accountsModel ->
            var enterpriseAccount by remember { mutableStateOf(accounts.enterprise) }
            FadeInOut(
                accounts.enterprise != null,
                enter = defaultVerticalExpandTransition,
                exit = defaultVerticalShrinkTransition,
            ) {
                enterpriseAccount?.let { account ->
                    PageSection {
                        // Saveable and scoped to this section, so an open leave dialog survives
                        // state restoration.
                        var showLeaveDialog by rememberSaveable { mutableStateOf(false) }
                        // A non-null account shows the personal enterprise card; otherwise the
                        // company-level card is shown.
                        if (account.account != null) {
                            EnterpriseAccountCard(
                                state = account,
                                onLeaveClick = { showLeaveDialog = true },
                            )
                        } else {
                            EnterpriseCompanyCard(
                                state = account,
                                onLeaveClick = { showLeaveDialog = true },
                            )
                        }

                        if (showLeaveDialog) {
                            // The primary action calls leaveEnterprise on the accounts model, and
                            // dismissing resets the flag.
                            LeavingEnterpriseDialog(
                                onPrimaryAction = accountsModel::leaveEnterprise,
                                onDismissAction = { showLeaveDialog = false },
                            )
                        }
                    }
                }
            }
            // The copy is not cleared when the enterprise goes away, so the card can animate its disappearance
            LaunchedEffect(accounts.enterprise) {
                //No enterprise kept yet
                if (enterpriseAccount == null && accounts.enterprise != null)
                    // Example: if the enterprise changes from one company-only state to another,
                    // neither condition holds, so the card keeps the first copy.
                    enterpriseAccount = accounts.enterprise

                //UI updated with new account
                if (accounts.enterprise?.account != null)
                    enterpriseAccount = accounts.enterprise
            }

            FadeInOut(
                accounts.jetBrainsAccount != null,
                enter = defaultVerticalExpandTransition,
                exit = defaultVerticalShrinkTransition,
            ) {
                // Reads the live value rather than a kept copy, so the content is empty as soon as
                // the account turns null.
                val account = accounts.jetBrainsAccount
                account?.let {
                    PageSection {
                        AccountCard(it, accountsModel)
                    }
                }
            }

            // Visible when the JetBrains account is logged in and marked internal, or when a
            // Google account is logged in.
            FadeInOut(
                (accounts.jetBrainsAccount as? SettingsViewState.JetBrainsAccount.LoggedIn)?.isInternal == true
                        || accounts.googleAccount is SettingsViewState.GoogleAccount.LoggedIn,
                enter = defaultVerticalExpandTransition,
                exit = defaultVerticalShrinkTransition,
            ) {
                PageSection {
                    // Receives accounts.googleAccount as it is, whichever variant it currently
                    // holds.
                    GoogleAccountCard(accounts.googleAccount, accountsModel)
                }
            }
        }
    }
    // The environment card is shown independently of accounts; its log-files click does nothing
    // when the about model is null.
    settings.aboutEnvironment?.let { environment ->
        PageSection {
            AboutEnvironmentCard(state = environment, onShowLogFilesClick = { model.about?.onShowLogFilesClick() })
        }
    }
}

/**
 * Title text for each requested tab, used by ViewTitleEffect at the top of the page.
 */
private fun toTitle(tab: SettingsTabs): LocalizableString {
    return when (tab) {
        SettingsTabs.Settings -> trl("General Settings")
        SettingsTabs.About -> trl("Help")
        SettingsTabs.Account -> trl("Account")
        SettingsTabs.Internal -> trl("Internal Settings")
    }
}
