/*
 * Builds the settings screen: a tab switch holding a settings tab and, when the view model exposes
 * an about model, an about tab, plus a scrollable list of settings sections that other callers can
 * also use on its own. Settings keeps the selected tab, reports each tab switch to the view model
 * with a usage-tracking tab enum and, when asked, listens for automatic logins so it can navigate.
 * AppSettingsList reads the view model's state flow and shows each section only when both its view
 * state and its sub-model are present. Expandable sections combine a flag saved across recreation
 * with a flag seeded from a pending highlight, so a highlighted field opens its section. Account
 * cards fade in and out as the account state changes.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection

import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.TabSwitch
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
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

import kotlinx.coroutines.flow.collectLatest

import org.jetbrains.crystal.LocalOnInputEventDelay
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.decorations.HighlightState
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.decorations.highlightable
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Tab screen for the app settings; selectedTab defaults to state remembered inside this call, and
 * callers can pass their own state to drive or observe the selected tab. The selected SettingsTabs
 * ordinal is used directly as the index into the built tab list.
 */
@Composable
fun ViewScope.Settings(
    model: SettingsViewModel,
    selfUpdateModel: SelfUpdateViewModel,
    selectedTab: MutableState<SettingsTabs> = remember { mutableStateOf(SettingsTabs.Settings) },
    navigateBackOnLogin: Boolean = false,
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val selfUpdates by selfUpdateModel.state.collectAsState()

    // listOfNotNull drops the about tab when model.about is null, leaving a one-item list.
    // Positions in this list are mapped to and from SettingsTabs ordinals, so the order here must
    // match the order of the SettingsTabs entries.
    val tabs = listOfNotNull(
        TabSwitchItemTitleImpl(
            title = i18n.tr("Settings"),
            scrollable = false,
            contentPadding = PaddingValues(),
        ) {
            // Only content inside this provider sees the LocalOnInputEventDelay value of 400L; the
            // about tab keeps whatever value the surrounding composition supplies.
            val available = LocalOnInputEventDelay provides 400L
            CompositionLocalProvider(available) {
                // A null dev environment model means the additional environment information
                // section never shows on this screen.
                AppSettingsList(devEnvironmentViewModel = null, model = model, selfUpdateModel = selfUpdateModel)
            }
        },
        model.about?.let { aboutModel ->
            TabSwitchItemTitleImpl(
                title = i18n.tr("About"),
                scrollable = false,
                contentPadding = PaddingValues(),
            ) {
                AboutApp(selfUpdates, aboutModel)
            }
        }
    )

    // Each switch writes the new tab into selectedTab before reporting it, so the screen updates
    // even if reporting does nothing.
    TabSwitch(
        items = tabs,
        selectedIndex = selectedTab.value.ordinal,
        onTabSwitch = { tabSwitchIndex, eventGenerator ->
            selectedTab.value = SettingsTabs.entries[tabSwitchIndex]
            model.onTabSwitch(
                tab = if (tabSwitchIndex == 0) FusEnums.UITab.SETTINGS else FusEnums.UITab.ABOUT,
                generator = eventGenerator.toFusUIGenerator()
            )
        },
    )

    // Keyed on navigateBackOnLogin, so the effect restarts when the flag changes and is cancelled
    // when the flag turns false. collectLatest cancels a still-running handler when a newer value
    // arrives, and when model.accounts is null nothing is collected.
    LaunchedEffect(navigateBackOnLogin) {
        if (navigateBackOnLogin) {
            model.accounts?.loggedInAutomatically?.collectLatest {
                it.loggedInAutomaticallyHandler(navigator)
            }
        }
    }
}

/**
 * Section list shared by the settings tab and other callers; with a null model or a null
 * selfUpdateModel only the dev environment section can appear, and each remaining section appears
 * only when its state and sub-model are both non-null.
 */
@Composable
fun AppSettingsList(
    devEnvironmentViewModel: DevEnvironmentViewModel?,
    model: SettingsViewModel?,
    selfUpdateModel: SelfUpdateViewModel?,
    scrollableColumnPadding: PaddingValues = PaddingValues(horizontal = 1.unit, vertical = 2.5.unit),
) {
    // The pending highlight is read here so the expand flags below can open the section that holds
    // the highlighted field.
    val highlightController = LocalHighlightController.current
    val highlightControllerState by highlightController.state.collectAsState()
    // Form field the pending highlight points at, unless it was already claimed
    val highlightTarget = (highlightControllerState as? HighlightState.Pending)?.let { pendingState ->
        if (pendingState.claimed) null else pendingState.event.id as? FormFields
    }

    // An expandable section counts as open when either its global or its local flag is true, and a
    // click sets both to the same value. Example: on first composition a pending Proxy highlight
    // makes proxyExpandedLocalState true, so the proxy section opens; a click then sees it open,
    // sets both flags false and sends no expand event. Local flags use remember, so they follow
    // only the highlight present on first composition.
    var toolsExpandedGlobalState by rememberSaveable { mutableStateOf(false) }
    var toolsExpandedLocalState by remember { mutableStateOf(highlightTarget == FormFields.ShellScripts) }
    var proxyExpandedGlobalState by rememberSaveable { mutableStateOf(false) }
    var proxyExpandedLocalState by remember { mutableStateOf(highlightTarget == FormFields.Proxy) }
    var internalExpandedGlobalState by rememberSaveable { mutableStateOf(false) }
    var internalExpandedLocalState by remember { mutableStateOf(highlightTarget == FormFields.Troubleshooting) }

    ScrollableColumn(
        contentPadding = scrollableColumnPadding,
    ) {
        VerticalZebra(spacing = 1.5.unit) {
            // Both models must be present, even though only the settings model is read in this
            // block.
            if (model != null && selfUpdateModel != null) {
                val settings by model.state.collectAsState()

                val accountsModel = model.accounts
                val accountsState = settings.accounts
                if (accountsModel != null && accountsState != null) {
                    VerticalZebra(
                        spacing = 1.5.unit,
                        modifier = Modifier.highlightable(FormFields.Account),
                    ) {
                        // Keeps the last non-null enterprise state, so the enterprise cards still
                        // have content while FadeInOut plays its exit after
                        // accountsState.enterprise turns null.
                        var stateCopy by remember { mutableStateOf(accountsState.enterprise) }
                        FadeInOut(
                            visible = accountsState.enterprise != null,
                            verticalTransition = defaultVerticalExpandTransition,
                            verticalExitTransition = defaultVerticalShrinkTransition
                        ) {
                            stateCopy?.let { enterprise ->
                                VerticalZebra(spacing = 1.5.unit) {
                                    // Saved across recreation, so an open leave dialog stays open;
                                    // both card variants set it and the dialog's dismiss callback
                                    // clears it.
                                    var showLeavingDialog by rememberSaveable { mutableStateOf(false) }
                                    // An enterprise with an account shows the account card;
                                    // otherwise only the company card is shown.
                                    if (enterprise.account != null) {
                                        EnterpriseAccountCard(
                                            enterprise = enterprise,
                                            onLeaveEnterprise = { showLeavingDialog = true }
                                        )
                                    } else {
                                        EnterpriseCompanyCard(
                                            enterprise = enterprise,
                                            onLeaveEnterprise = { showLeavingDialog = true }
                                        )
                                    }

                                    if (showLeavingDialog) {
                                        // Leaving goes through the accounts model's
                                        // leaveEnterpriseAction; the trailing lambda closes the
                                        // dialog.
                                        LeavingEnterpriseDialog(accountsModel::leaveEnterpriseAction) { showLeavingDialog = false }
                                    }
                                    AccountSeparator()
                                }
                            }
                        }
                        // Copies only non-null values, so a null enterprise never overwrites
                        // stateCopy and the cards keep their last content.
                        LaunchedEffect(accountsState.enterprise) {
                            accountsState.enterprise?.let { stateCopy = it }
                        }

                        FadeInOut(
                            accountsState.jetBrainsAccount != null,
                            verticalTransition = defaultVerticalExpandTransition,
                            verticalExitTransition = defaultVerticalShrinkTransition
                        ) {
                            accountsState.jetBrainsAccount?.let { jetBrainsAccount ->
                                VerticalZebra(spacing = 1.5.unit) {
                                    AccountCard(jetBrainsAccount, accountsModel)
                                    AccountSeparator()
                                }
                            }
                        }

                        // True only for a LoggedIn JetBrains account whose isInternal() returns
                        // true; a null account or any other state gives false.
                        val internal = accountsState.jetBrainsAccount != null &&
                            ((accountsState.jetBrainsAccount as? SettingsViewState.JetBrainsAccount.LoggedIn)?.isInternal() ?: false)
                        // The Google card shows for internal JetBrains users even when their
                        // Google account is not logged in, and for anyone whose Google account is
                        // LoggedIn.
                        FadeInOut(
                            internal || accountsState.googleAccount is SettingsViewState.GoogleAccount.LoggedIn,
                            verticalTransition = defaultVerticalExpandTransition,
                            verticalExitTransition = defaultVerticalShrinkTransition
                        ) {
                            VerticalZebra(spacing = 1.5.unit) {
                                GoogleAccountCard(
                                    account = accountsState.googleAccount,
                                    accountModel = accountsModel,
                                )
                                AccountSeparator()
                            }
                        }
                    }
                }

                // Shown whenever the state carries environment details; its actions go to
                // model.aboutEnvironmentAction.
                settings.aboutEnvironment?.let { aboutEnvironment ->
                    AboutEnvironmentCard(aboutEnvironment, model::aboutEnvironmentAction)
                }
            }

            // Depends only on the dev environment model, so it can show even when both settings
            // models are null.
            devEnvironmentViewModel?.additionalInformation?.let { additionalInfo ->
                AdditionalEnvironmentInformationSection(additionalInfo)
            }

            if (model != null && selfUpdateModel != null) {
                // This block collects the state flows again because the earlier collection is
                // scoped to the block above.
                val settings by model.state.collectAsState()
                val selfUpdates by selfUpdateModel.state.collectAsState()

                val appearance = model.appearance
                val appearanceState = settings.appearance
                // The appearance section also receives the advanced state and the self-update
                // state and model.
                if (appearance != null && appearanceState != null) {
                    AppearanceBehaviorSection(
                        viewState = appearanceState,
                        viewModel = appearance,
                        advancedSection = settings.advanced,
                        selfUpdateViewState = selfUpdates,
                        selfUpdateViewModel = selfUpdateModel
                    )
                }

                // Clicking a closed tools section reports an expand with the MOUSE generator and
                // opens it; clicking an open one only closes it, so expand events are sent only on
                // opening.
                settings.tools?.let {
                    ToolsSection(
                        viewState = it,
                        viewModel = model.tools,
                        onOpenSectionClick = {
                            val isSectionExpanded = toolsExpandedGlobalState || toolsExpandedLocalState
                            if (!isSectionExpanded) {
                                model.tools.onSectionExpand(FusEnums.UIGenerator.MOUSE)
                            }
                            toolsExpandedGlobalState = !isSectionExpanded
                            toolsExpandedLocalState = !isSectionExpanded
                        },
                        isSectionExpanded = toolsExpandedGlobalState || toolsExpandedLocalState,
                    )
                }

                // Same open/close and reporting rules as the tools section, using the proxy flags
                // and model.proxy.
                settings.proxy?.let {
                    ProxySection(
                        viewState = it,
                        viewModel = model.proxy,
                        onOpenSectionClick = {
                            val isSectionExpanded = proxyExpandedGlobalState || proxyExpandedLocalState
                            if (!isSectionExpanded) {
                                model.proxy.onSectionExpand(FusEnums.UIGenerator.MOUSE)
                            }
                            proxyExpandedGlobalState = !isSectionExpanded
                            proxyExpandedLocalState = !isSectionExpanded
                        },
                        isSectionExpanded = proxyExpandedGlobalState || proxyExpandedLocalState,
                    )
                }

                val plugins = settings.plugins
                val pluginsModel = model.plugins
                // Plugins need both their state and their sub-model; unlike tools and proxy, this
                // section has no expand flags.
                if (plugins != null && pluginsModel != null) {
                    PluginsSection(viewState = plugins, viewModel = pluginsModel)
                }

                settings.advanced?.let { advancedSectionState ->
                    AdvancedSection(advanced = advancedSectionState, viewModel = model.advanced)
                }

                val internalModel = model.internal
                val internalSection = settings.internal
                // The internal section appears only when the model exposes an internal sub-model
                // and the state carries its data.
                if (internalModel != null && internalSection != null) {
                    InternalSection(
                        viewState = internalSection,
                        viewModel = internalModel,
                        onOpenSectionClick = {
                            val isSectionExpanded = internalExpandedGlobalState || internalExpandedLocalState
                            if (!isSectionExpanded) {
                                // Reports the expand only when the section goes from closed to
                                // open, as with the tools and proxy sections.
                                model.internal?.onSectionExpand(FusEnums.UIGenerator.MOUSE)
                            }
                            internalExpandedGlobalState = !isSectionExpanded
                            internalExpandedLocalState = !isSectionExpanded
                        },
                        isSectionExpanded = internalExpandedGlobalState || internalExpandedLocalState,
                    )
                }
            }
        }
    }
}

/**
 * Separator under each account card, inset by the start and end parts of DefaultFieldPaddings
 * resolved for the current layout direction so it lines up with the form fields, with no vertical
 * padding.
 */
@Composable
@NonRestartableComposable
private fun AccountSeparator() {
    ViewSeparator(
        PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(
                LocalLayoutDirection.current
            ),
            end = DefaultFieldPaddings.calculateEndPadding(LocalLayoutDirection.current),
        )
    )
}
