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

/**
 * Renders the Settings screen; the wide layout is delegated entirely to AppSettingsPage.
 */
class AppDetailsView(
    private val toolboxAppViewManager: ToolboxAppViewManager
) : UiRenderer<Screen.Settings> {

    @Composable
    override fun renderWide(data: Screen.Settings) {
        AppSettingsPage(data)
    }

    @Composable
    override fun render(data: Screen.Settings) {
        val computationScope = rememberComputationScope()
        // remember keeps one view model per composition instead of creating one on every
        // recomposition.
        val settingsViewModel = remember { toolboxAppViewManager.settingsViewModel(computationScope) }
        val selfUpdateModel = remember { toolboxAppViewManager.selfUpdateViewModel() }
        val settingsTabViewState by settingsViewModel.state.collectAsState()

        ViewTitleEffect(
            ViewTitle(
                text = settingsTabViewState.title,
                tabsTitle = data.initialSelectedTab.toTitle()
            )
        )

        // The requested highlight is applied only on the first composition of this screen
        if (!data.highlightConsumed) {
            // Marked as consumed before the request, so later recompositions of the same
            // Screen.Settings never request the highlight again.
            data.highlightConsumed = true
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
                        text = i18n.tr("Settings"),
                        disabled = false,
                        contentPadding = PaddingValues(),
                        content = {
                            CompositionLocalProvider(LocalOnInputEventDelay provides 400L) {
                                AppSettingsList(
                                    null,
                                    settingsViewModel = settingsViewModel,
                                    selfUpdateViewModel = selfUpdateModel
                                )
                            }
                        },
                    ),
                    settingsViewModel.about?.let {
                        // Added only when settingsViewModel.about is non-null; listOfNotNull then
                        // drops it, leaving Settings as the single tab.
                        TabSwitchItemTitleImpl(
                            text = i18n.tr("About"),
                            disabled = false,
                            contentPadding = PaddingValues(),
                            content = {
                                AboutApp(selfUpdateState, it)
                            },
                        )
                    }
                )

                val navigator = localNavigator.current
                val onTabSwitch = remember(navigator, settingsViewModel) {
                    { newTabIndex: Int, eventGenerator: EventGenerator ->
                        navigator.replace(
                            Screen.Settings(SettingsTabs.entries[newTabIndex])
                        )
                        // Index 0 is always the Settings tab; any other index is reported as
                        // About, so this mapping and SettingsTabs.entries must follow the order of
                        // the tabs list.
                        settingsViewModel.onTabSwitch(
                            if (newTabIndex == 0) FusEnums.UITab.SETTINGS else FusEnums.UITab.ABOUT,
                            eventGenerator.toFusUIGenerator()
                        )
                    }
                }

                TabSwitch(
                    items = tabs,
                    selectedIndex = initialSelectedTab.ordinal,
                    onTabSwitch = onTabSwitch,
                )

                LaunchedEffect(navigateBackOnLogin) {
                    // The effect is keyed on navigateBackOnLogin, so it restarts when the flag
                    // changes and only collects while it is true.
                    if (navigateBackOnLogin.not()) return@LaunchedEffect

                    // Each emission of loggedInAutomatically navigates back once; collectLatest
                    // drops pending work from an earlier value. Nothing happens when accounts or
                    // the flow is null.
                    settingsViewModel.accounts?.loggedInAutomatically?.collectLatest {
                        navigator.back()
                    }
                }
            }
        )
    }
}
