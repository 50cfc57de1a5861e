/*
 * Records how many items a lazy list currently shows by writing the size of each emitted
 * visible-items list into a Compose state.
 */
package com.jetbrains.toolbox.ui.components.list

import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class VisibleItemsCollector<T>(
    private val visibleItemsCountDelegate: MutableState<Int>
) : FlowCollector<List<LazyListItemInfo>> {
    override suspend fun emit(value: List<LazyListItemInfo>) {
        // An empty list writes 0.
        visibleItemsCountDelegate.value = value.size
    }
}
