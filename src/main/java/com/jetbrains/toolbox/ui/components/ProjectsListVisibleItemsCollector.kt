/*
 * Collects lists of visible lazy list item info from a flow and keeps only their count in a
 * Compose state.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class ProjectsListVisibleItemsCollector(
val visibleItemsCountDelegate: MutableState<Int>) :
    FlowCollector<List<LazyListItemInfo>> {

    override suspend fun emit(visibleItemsInfo: List<LazyListItemInfo>) {
        // An empty list stores zero.
        visibleItemsCountDelegate.value = visibleItemsInfo.size
    }
}
