package com.jetbrains.toolbox.ui.components.list

import androidx.compose.animation.core.animateIntAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.localStorageManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.jetbrains.crystal.animations.defaultTween

/**
 * A generic collapsible section for an arbitrary list of data items.
 *
 * This composable:
 * - Persists the expanded/collapsed state to storage and restores it next time.
 * - Animates items appearing/disappearing when the section is toggled.
 * - Triggers the `onExpanded` callback after the collapse animation when expanding.
 *
 * Visually:
 * - The section header is produced by [headerContent], receiving current `isExpanded` and a `toggle` callback.
 * - When expanded:
 *   - If [list] is empty, [emptyContent] is invoked (can return `null`).
 *   - Items are animated in/out using [collapseAnimationDuration], mapping animated counts to a slice of [list].
 *
 * Storage semantics:
 * - Each section is identified by [storageKey]; the value is saved under `storage.expandedListSections`.
 * - If a non-null [expanded] override is provided, it wins over persisted state.
 *
 * @param list The items to display when the section is expanded. If empty, nothing is rendered,
 *             not even the header.
 * @param storageKey Unique key used to persist this section's expanded/collapsed state.
 * @param collapseAnimationDuration Duration in milliseconds for item enter/exit animations and the
 *                                  post-toggle delay before triggering [onExpanded] (default: `250`).
 * @param expanded Optional explicit override for initial expanded state. When `null`, persisted storage
 *                 is used; if absent, defaults to `true`.
 * @param onExpanded Suspending callback invoked after the collapse animation when the section transitions
 *                   from collapsed to expanded (useful to trigger data loading on expand).
 * @param headerContent Builds the section header `ListItem`. Receives:
 *                      - `isExpanded`: current expansion state.
 *                      - `toggle`: invoked when the header is clicked.
 * @param itemContent Maps each `T` to a `ListItem` for display.
 * @param emptyContent Optional row added **inside** the section when it is expanded and
 *                     [list] is empty. Return `null` to show nothing (default).
 * @return A flattened list of `ListItem`s: a single header item followed by the (possibly animated)
 *         items, or an empty list when [list] is empty.
 *
 * @see ListItem
 * @see defaultTween
 */
@Composable
public fun <T> collapsibleSection(
    list: List<T>,
    storageKey: String,
    collapseAnimationDuration: Int = 250,
    expanded: Boolean? = null,
    onExpanded: suspend () -> Unit,
    headerContent: (isExpanded: Boolean, toggle: () -> Unit) -> ListItem,
    itemContent: (item: T) -> ListItem,
    emptyContent: () -> ListItem? = { null }
): List<ListItem> {
    return buildList<ListItem> {
        val storageManager = localStorageManager.current
        val storage by storageManager.storage.collectAsState()
        val scope = rememberCoroutineScope()
        if (list.isNotEmpty()) {
            // Keyed on expanded, so the initial value is read once per override value. Later
            // storage changes don't reset an open section. Because this sits inside the non-empty
            // check, the state is dropped when the list empties and re-read when items return.
            val listExpandedState = remember(expanded) {
                mutableStateOf(
                    value = expanded
                        ?: storage.expandedListSections[storageKey]
                        ?: true,
                )
            }
        
            // The state flips at once, so the header and animation react before persistence
            // completes.
            val toggle: () -> Unit = {
                listExpandedState.value = !listExpandedState.value
                scope.launch {
                    // Copies the whole map so other sections' persisted states are kept when this
                    // key is written.
                    val expandedListSections = storage.expandedListSections.toMutableMap()
                    expandedListSections[storageKey] = listExpandedState.value
                    storageManager.storage.update { it.copy(expandedListSections = expandedListSections) }
                    if (listExpandedState.value) {
                        // Waits the same duration as the item animation, so onExpanded runs after
                        // rows finish appearing. It runs only on a collapsed-to-expanded toggle.
                        delay(collapseAnimationDuration.toDuration(DurationUnit.MILLISECONDS))
                        onExpanded()
                    }
                }
            }
        
            add(headerContent(listExpandedState.value, toggle))
            if (listExpandedState.value && list.isEmpty()) {
                emptyContent()?.let { add(it) }
            }
            // Item count animates between list.size and 0, and take() shows that many leading
            // items. With 8 items and the 250 ms default, collapsing steps the count 8 → 0, so
            // rows vanish from the end.
            val animatedSize by animateIntAsState(if (listExpandedState.value) list.size else 0, animationSpec = defaultTween(collapseAnimationDuration))
            // take() clamps to the list length, so a list that shrinks mid-animation cannot go out
            // of range.
            val filterIndexed = list.take(animatedSize)
            addAll(filterIndexed.map { itemContent(it) })
        }
    }
}
