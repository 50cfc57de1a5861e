/*
 * Mirrors each emitted lazy-list layout snapshot into two Compose states, viewport height and
 * total item count, so readers recompose when either changes.
 */
package com.jetbrains.toolbox.ui.components.list

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ViewportSizeCollector<T>(
    private val viewportHeightDelegate: MutableState<Int>,
    private val totalItemsCountDelegate: MutableState<Int>
) : FlowCollector<LazyListLayoutInfo> {
    override suspend fun emit(value: LazyListLayoutInfo) {
        // Only the height is kept; the width is dropped.
        viewportHeightDelegate.value = value.viewportSize.height
        totalItemsCountDelegate.value = value.totalItemsCount
    }
}
