/*
 * Receives lazy list layout snapshots from a flow and stores the viewport height and total item
 * count in two Compose states, so readers see the latest values.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class ProjectsListLayoutInfoCollector(
val viewportHeightDelegate: MutableState<Int>,
val totalItemsCountDelegate: MutableState<Int>) : FlowCollector<LazyListLayoutInfo> {
    override suspend fun emit(layoutInfo: LazyListLayoutInfo) {
        viewportHeightDelegate.value = layoutInfo.viewportSize.height
        totalItemsCountDelegate.value = layoutInfo.totalItemsCount
    }
}
