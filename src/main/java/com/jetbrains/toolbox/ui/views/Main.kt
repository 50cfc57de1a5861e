/*
 * Builds the main window body: a header, a two-tab switcher for tools and projects that shares one
 * filter field, and enterprise dialogs. WidgetMain collects the installed-tools state and passes
 * the update count and a tools-list lambda into MainPageBodyWithTabs. MainPageBodyWithTabs keeps a
 * separate saved filter for each tab, routes hotkeys and tab clicks to MainTabsViewModel with
 * usage logging, and gives MainTabs the filter of whichever tab is selected. Launching a tool or
 * project clears that tab's filter.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.runtime.collectAsState

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.localStatisticsManager
import com.jetbrains.toolbox.ui.components.EnterpriseDialogs
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopLevelHeader
import com.jetbrains.toolbox.ui.components.projects.ProjectsList
import com.jetbrains.toolbox.ui.components.tools.ToolsList
import com.jetbrains.toolbox.ui.navigation.changeTabToProjects
import com.jetbrains.toolbox.ui.navigation.changeTabToTools
import com.jetbrains.toolbox.ui.navigation.title
import com.jetbrains.toolbox.ui.views.settings.components.MainTabs
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.TabSwitchItemImpl
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.decorations.focusClearer
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.hotkeys.HotkeyTooltip

/**
 * The tools content comes from the caller through toolsBody, which receives the tools filter, a
 * scroll state and a filter-clearing callback. The scroll state is remembered here rather than
 * inside the tab content, so it lasts as long as this function stays composed, even when the tab
 * body does not.
 */
@Composable
internal fun MainPageBodyWithTabs(
    updatesCount: Int,
    mainTabsViewModel: MainTabsViewModel,
    projectListViewModel: ProjectListViewModel,
    toolsBody: @Composable (filter: TextFieldValue, toolsListScrollState: ScrollState, emptyToolFilter: () -> Unit) -> Unit,
) {
    val statisticsManager = localStatisticsManager.current
    val i18n = localI18n.current
    val tabsState by mainTabsViewModel.state.collectAsState()

    // Tab hotkeys are re-subscribed whenever the number of tabs changes
    DisposableShortcutSubscription(arrayOf(tabsState.tabs.size)) {
        // Hotkey switches log with the HOTKEY generator, while clicks log whatever generator
        // MainTabs reports.
        addShortcut(changeTabToTools) {
            statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
            mainTabsViewModel.selectTab(Tab.Tools)
        }
        addShortcut(changeTabToProjects) {
            statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
            mainTabsViewModel.selectTab(Tab.Projects)
        }
    }

    // Each tab has its own saveable filter, so text typed for one tab does not carry over to the
    // other. Both survive recomposition and saved-state restore.
    var filterForTools by rememberSaveable { mutableStateOf(TextFieldValue("")) }
    var filterForProjects by rememberSaveable { mutableStateOf(TextFieldValue("")) }
    val toolsListScrollState = rememberScrollState()

    // The lambda is created once and reads and writes the delegated state each time it runs, so it
    // never clears a stale value. The write is skipped when the text is already empty.
    val clearFilterText: () -> Unit = remember {
        {
            if (filterForTools.text.isNotEmpty()) {
                filterForTools = TextFieldValue("")
            }
        }
    }

    // This is an exhaustive when with no else branch, so adding a Tab value requires a branch here
    // and in onFilterChanged below.
    val filter = when(tabsState.selectedTab) {
        Tab.Tools -> filterForTools
        Tab.Projects -> filterForProjects
    }

    // Items follow the view model's tab order, so an index from MainTabs maps back through
    // tabsState.tabs[index]. For example, updatesCount 3 shows the badge "3", and 0 shows no
    // badge.
    val tabs: List<TabSwitchItem> = tabsState.tabs.map {
        when (it) {
            Tab.Tools -> {
                TabSwitchItemTitleImpl(
                    title = Tab.Tools.title,
                    badge = if (updatesCount > 0) updatesCount.toString() else null,
                    tooltip = {
                        HotkeyTooltip(
                            i18n.tr("Switch to tools"), changeTabToTools
                        )
                    },
                    contentPadding = PaddingValues(),
                ) {
                    toolsBody(filterForTools, toolsListScrollState, clearFilterText)
                }
            }

            Tab.Projects -> {
                // The Projects tab uses an icon as its title and cannot be closed.
                TabSwitchItemImpl(
                    title = {
                        Icon(
                            painter = painterResource("icons/recent.svg"),
                            contentDescription = "Projects",
                        )
                    },
                    hotkey = {
                        HotkeyTooltip(
                            i18n.tr("Switch to projects"), changeTabToProjects
                        )
                    },
                    closeable = false,
                    contentPadding = PaddingValues(),
                    content = {
                        ProjectsList(projectListViewModel, filterForProjects.text, onProjectLaunched = {
                            if (filterForProjects.text.isNotEmpty()) {
                                // After a project launches, the projects filter is reset so the
                                // full list shows the next time.
                                filterForProjects = TextFieldValue("")
                            }
                        }) {
                            // The trailing callback given to ProjectsList moves the selection to
                            // the Tools tab.
                            mainTabsViewModel.selectTab(Tab.Tools)
                        }
                    },
                )
            }
        }
    }

    // MainTabs receives the selected tab and its index from the same state snapshot. onTabSelected
    // resolves the clicked index against that same tabs list.
    MainTabs(
        tabs = tabs,
        selectedTab = tabsState.selectedTab,
        selectedTabIndex = tabsState.selectedTabIndex,
        filter = filter,
        onTabSelected = { index, generator ->
            statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, generator)
            mainTabsViewModel.selectTab(tabsState.tabs[index])
        },
        onFilterChanged = { newValue ->
            when(tabsState.selectedTab) {
                // Filter edits go to the filter of the tab that is selected at the moment of the
                // edit.
                Tab.Tools -> filterForTools = newValue
                Tab.Projects -> filterForProjects = newValue
            }
        },
        Modifier.padding(start = getUnit(1), end = getUnit(1), bottom = getUnit(1))
    )
}

/**
 * The header sits above a Box that holds the tab body and the dialogs. The dialogs are composed
 * after the body, so they draw on top of it.
 */
@Composable
internal fun WidgetMain(
    mainTabsViewModel: MainTabsViewModel,
    toolsListViewModel: ToolsListViewModel,
    projectListViewModel: ProjectListViewModel,
    toolboxVersionUpdateDialogViewModel: ToolboxVersionUpdateDialogViewModel,
    licenseLimitDialogViewModel: EnterpriseLicenseLimitDialogViewModel,
) {
    Column(modifier = Modifier.focusClearer(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ViewTopLevelHeader()

        Box(contentAlignment = Alignment.TopStart) {
            // The update count from the installed-tools state drives the badge on the Tools tab.
            val installed by toolsListViewModel.installed.collectAsState()
            // The same clearing callback is used for both launching a tool and starting an
            // install, so either action empties the tools filter.
            MainPageBodyWithTabs(
                installed.updatesCount,
                mainTabsViewModel,
                projectListViewModel,
            ) { filter, toolsListScrollState, emptyToolFilter ->
                ToolsList(
                    toolsListViewModel = toolsListViewModel,
                    filter = filter.text,
                    scrollState = toolsListScrollState,
                    onToolLaunched = emptyToolFilter,
                    onToolInstalling = emptyToolFilter,
                )
            }

            EnterpriseDialogs(toolboxVersionUpdateDialogViewModel, licenseLimitDialogViewModel)
        }
    }
}
