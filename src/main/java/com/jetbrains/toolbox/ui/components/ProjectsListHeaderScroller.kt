/*
 * Saves whether the local project list is expanded and, when it is, scrolls the lazy list to that
 * list's header. Call invoke from a coroutine, since it suspends for the delay and for the scroll
 * animation.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.settings.Storage
import com.jetbrains.toolbox.settings.StorageManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

private class ProjectsListHeaderScroller(
    val storageManager: StorageManager,
    val lazyListState: LazyListState,
    val headerIndex: Int,
    val storageDelegate: State<Storage>,
    val listExpandedStateDelegate: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // Copies the stored map so the current Storage value is not changed in place; the new map
        // goes in through copy.
        val displayProjectLists = storageDelegate.value.displayProjectLists.toMutableMap()
        displayProjectLists["Local"] = listExpandedStateDelegate.value
        storageManager.storage.update { it.copy(displayProjectLists = displayProjectLists) }

        // A collapsed list is only saved; no scroll happens.
        if (listExpandedStateDelegate.value) {
            // Scroll to the header after a short delay
            delay(250)
            lazyListState.animateScrollToItem(headerIndex)
        }
    }
}
