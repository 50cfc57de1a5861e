package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.Tab
import kotlinx.coroutines.flow.StateFlow

/**
 * The tray widget's Tools and Projects tabs. The selected tab is kept in the storage, so the
 * widget reopens on it.
 */
class MainTabsViewModel(
    private val storageManager: StorageManager,
    private val onTabChanged: (Tab) -> Unit,
) {
    private val tabs = listOf(Tab.Tools, Tab.Projects)

    val state: StateFlow<MainTabsViewState> = storageManager.storage.mapState { storage ->
        val selected = storage.selectedMainPageTab.takeIf { it in tabs } ?: tabs.first()
        MainTabsViewState(tabs, selected, tabs.indexOf(selected))
    }

    fun selectTab(tab: Tab) {
        storageManager.update { it.copy(mainPageTab = tab) }
        onTabChanged(tab)
    }
}

data class MainTabsViewState(val tabs: List<Tab>, val selectedTab: Tab, val selectedTabIndex: Int)
