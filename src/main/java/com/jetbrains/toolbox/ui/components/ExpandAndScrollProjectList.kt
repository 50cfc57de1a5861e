/*
 * Stores a domain's project-list expanded flag in the settings, then, if the list is expanded,
 * waits for the expand animation and scrolls to the list's header.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.settings.Storage
import com.jetbrains.toolbox.settings.StorageManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

suspend fun expandAndScrollProjectList(
  domain: String,
  storageManager: StorageManager,
  lazyListState: LazyListState,
  headerIndex: Int,
  storageDelegate: State<Storage>,
  listExpandedStateDelegate: MutableState<Boolean>
) {
  // Copies the map so the stored settings get a new map instead of the current one being changed.
  val displayProjectLists = storageDelegate.value.displayProjectLists.toMutableMap()
  displayProjectLists[domain] = listExpandedStateDelegate.value
  storageManager.storage.update { it.copy(displayProjectLists = displayProjectLists) }

  // A collapsed list needs no scroll.
  if (!listExpandedStateDelegate.value) {
    return
  }

  // Wait for the expand animation before scrolling to the header
  delay(250)
  lazyListState.animateScrollToItem(headerIndex)
}
