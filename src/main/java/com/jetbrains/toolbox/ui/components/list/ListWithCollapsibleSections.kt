/*
 * Shows a lazily laid-out list inside a scrollable container and lets the keyboard move focus
 * through it. Each focusable row gets a FocusRequester stored under its key, and every row reports
 * focus changes into one shared index. ListNavigation takes that index, the list and the
 * requesters, and registers arrow, Home/End and Page Up/Down shortcuts. Each shortcut picks a
 * target with getNextFocusableItem or getPreviousFocusableItem, then hands it to scrollToItem,
 * which scrolls first and focuses afterwards. Two snapshot flows keep the viewport height, total
 * count and visible count current for those shortcuts.
 */
package com.jetbrains.toolbox.ui.components.list

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.crystal.ensureKeyboardInputMode
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.layout.VerticalScrollable
import org.jetbrains.crystal.layout.defaultScrollablePadding
import org.jetbrains.crystal.layout.defaultScrollbarPadding
import org.tinylog.kotlin.Logger

/**
 * A list of items with collapsible sections and keyboard navigation.
 */
@Composable
fun ListWithCollapsibleSections(
    list: List<ListItem>,
    lazyListState: LazyListState = rememberLazyListState(),
    scrollableColumnPadding: PaddingValues = defaultScrollablePadding,
    scrollbarPadding: PaddingValues = defaultScrollbarPadding,
    useStickyHeaders: Boolean = false,
) {
    // Holds -1 while no row of this list holds focus; only the onFocusChanged callbacks below
    // change it.
    var focusedItemIndex by remember { mutableStateOf(-1) }

    // Store the references to all focusable items in the list
    val focusRequesters = remember { mutableMapOf<String, FocusRequester>() }

    VerticalScrollable(
        scrollbarAdapter = rememberScrollbarAdapter(lazyListState),
        modifier = Modifier.fillMaxSize(),
        scrollbarPadding = scrollbarPadding
    ) {
        LazyColumn(
            state = lazyListState,
            modifier = Modifier.focusGroup().fillMaxSize(),
            contentPadding = scrollableColumnPadding,
        ) {
            list.forEachIndexed { index, item ->
                val itemFocusRequester = if (item.isFocusable) {
                    // getOrPut reuses the requester already stored for a key, so a row keeps the
                    // same requester across recompositions; rows that are not focusable get none,
                    // and scrollToItem then scrolls to them without requesting focus.
                    focusRequesters.getOrPut(item.key) { FocusRequester() }
                } else {
                    null
                }
                // The focus callback is attached to every row, focusable or not, so a row whose
                // child holds focus (hasFocus) still reports its index.
                val modifier = (if (itemFocusRequester != null) {
                    Modifier.focusRequester(itemFocusRequester)
                } else {
                    Modifier
                }).onFocusChanged { state ->
                    if (state.isFocused || state.hasFocus) {
                        focusedItemIndex = index
                    } else  {
                        // Clearing only when this index is the recorded one keeps callback order
                        // harmless: if row 4 gains focus before row 3 reports losing it, the index
                        // is already 4 and stays 4.
                        if (focusedItemIndex == index) {
                            focusedItemIndex = -1
                        }
                    }
                }

                // Both branches key the lazy item by item.key, so keys must be unique within the
                // list, as LazyColumn requires.
                if (item.isHeader && useStickyHeaders) {
                    stickyHeader(key = item.key) {
                        item.content(modifier)
                    }
                } else {
                    item(key = item.key) {
                        item.content(modifier)
                    }
                }
            }
        }
    }

    // Receives the focused index as read in this composition, so the shortcuts act on the value
    // from the latest recomposition.
    ListNavigation(
        list = list,
        lazyListState = lazyListState,
        focusedItemIndex = focusedItemIndex,
        focusRequesters = focusRequesters
    )
}

@Composable
fun ListNavigation(
    list: List<ListItem>,
    lazyListState: LazyListState,
    focusedItemIndex: Int,
    focusRequesters: Map<String, FocusRequester>,
) {
    val focusManager = LocalFocusManager.current
    val keyboardInputModeManager = LocalInputModeManager.current
    val coroutineScope = rememberCoroutineScope()
    val visibleItemsCount = remember { mutableStateOf(0) }
    val totalItemsCount = remember { mutableStateOf(0) }
    val listHeight = remember { mutableStateOf(0) }

    // The lambdas below read list and focusedItemIndex as captured at composition, which is why
    // both make up the key given to the subscription.
    DisposableShortcutSubscription(list to focusedItemIndex) {
        with(this) {
            addShortcut(Key.DirectionUp, onPreviewEvent = false) {
                // The count stays 0 until the first layout has been collected, and also for an
                // empty list; in both cases the key does nothing.
                if (totalItemsCount.value == 0) {
                    return@addShortcut
                }
                // When no earlier focusable row is found, focus is cleared instead of staying on
                // the current row.
                list.getPreviousFocusableItem(focusedItemIndex)?.let { (index, item) ->
                    coroutineScope.scrollToItem(
                        index = index,
                        item = item,
                        focusRequesters = focusRequesters,
                        viewportHeight = listHeight,
                        lazyListState = lazyListState,
                        keyboardInputModeManager = keyboardInputModeManager
                    )
                } ?: focusManager.clearFocus()
            }

            addShortcut(Key.DirectionDown, onPreviewEvent = false) {
                if (totalItemsCount.value == 0) {
                    return@addShortcut
                }
                // With nothing focused the index is -1, the same start Home uses, so Down lands
                // where Home would; unlike Up, finding nothing leaves focus alone.
                list.getNextFocusableItem(focusedItemIndex)?.let { (index, item) ->
                    coroutineScope.scrollToItem(
                        index = index,
                        item = item,
                        focusRequesters = focusRequesters,
                        viewportHeight = listHeight,
                        lazyListState = lazyListState,
                        keyboardInputModeManager = keyboardInputModeManager
                    )
                }
            }

            addShortcut(Key.MoveHome, onPreviewEvent = false) {
                if (totalItemsCount.value == 0) {
                    return@addShortcut
                }
                // Starting from -1 makes the search begin before index 0.
                list.getNextFocusableItem(-1)?.let { (index, item) ->
                    coroutineScope.scrollToItem(
                        index = index,
                        item = item,
                        focusRequesters = focusRequesters,
                        viewportHeight = listHeight,
                        lazyListState = lazyListState,
                        keyboardInputModeManager = keyboardInputModeManager
                    )
                }
            }

            addShortcut(Key.MoveEnd, onPreviewEvent = false) {
                if (totalItemsCount.value == 0) {
                    return@addShortcut
                }
                // The total count is one past the last index, so the backward search covers the
                // whole list.
                list.getPreviousFocusableItem(totalItemsCount.value)?.let { (index, item) ->
                    coroutineScope.scrollToItem(
                        index = index,
                        item = item,
                        focusRequesters = focusRequesters,
                        viewportHeight = listHeight,
                        lazyListState = lazyListState,
                        keyboardInputModeManager = keyboardInputModeManager
                    )
                }
            }

            addShortcut(Key.PageUp, onPreviewEvent = false) {
                if (totalItemsCount.value == 0) {
                    return@addShortcut
                }
                // One page back: with row 12 focused and 5 rows visible, the search starts from 7;
                // the start is clamped to 0 near the top.
                val previousVisibleIndex = maxOf(focusedItemIndex - visibleItemsCount.value, 0)
                list.getNextFocusableItem(previousVisibleIndex)?.let { (index, item) ->
                    coroutineScope.scrollToItem(
                        index = index,
                        item = item,
                        focusRequesters = focusRequesters,
                        viewportHeight = listHeight,
                        lazyListState = lazyListState,
                        keyboardInputModeManager = keyboardInputModeManager
                    )
                }
            }

            addShortcut(Key.PageDown, onPreviewEvent = false) {
                if (totalItemsCount.value == 0) {
                    return@addShortcut
                }
                // One page forward: row 12 focused, 5 visible and 20 in total gives min(17, 20) =
                // 17, searched backwards from there; with nothing focused, -1 + 5 gives 4.
                val nextVisibleIndex = minOf(focusedItemIndex + visibleItemsCount.value, totalItemsCount.value)
                list.getPreviousFocusableItem(nextVisibleIndex)?.let { (index, item) ->
                    coroutineScope.scrollToItem(
                        index = index,
                        item = item,
                        focusRequesters = focusRequesters,
                        viewportHeight = listHeight,
                        lazyListState = lazyListState,
                        keyboardInputModeManager = keyboardInputModeManager
                    )
                }
            }
        }
    }

    // The viewport height is used to centre scroll targets, and the total count is used by the
    // empty-list guards, End and Page Down.
    LaunchedEffect(lazyListState) {
        snapshotFlow { lazyListState.layoutInfo }.collect { layoutInfo ->
            listHeight.value = layoutInfo.viewportSize.height
            totalItemsCount.value = layoutInfo.totalItemsCount
        }
    }

    // The visible count includes rows that are only partly on screen, so a page step can be one
    // row longer than what is fully visible.
    LaunchedEffect(lazyListState) {
        snapshotFlow { lazyListState.layoutInfo.visibleItemsInfo }.collect { visibleItemsInfo ->
            visibleItemsCount.value = visibleItemsInfo.size
        }
    }
}

/**
 * Launches the work so the shortcut handler returns at once while the scroll suspends.
 */
private fun CoroutineScope.scrollToItem(
    index: Int,
    item: ListItem,
    focusRequesters: Map<String, FocusRequester>,
    viewportHeight: MutableState<Int>,
    lazyListState: LazyListState,
    keyboardInputModeManager: InputModeManager
) {
    launch {
        // A negative offset of half the viewport, for example -300 for a 600 px viewport, places
        // the item's top near the vertical middle instead of at the top edge.
        lazyListState.scrollToItem(
            index = index,
            scrollOffset = -viewportHeight.value / 2,
        )
        // Focus is requested only after the scroll, so the target row has been composed; a key
        // with no requester skips focusing entirely.
        focusRequesters[item.key]?.let { focusRequester ->
            keyboardInputModeManager.ensureKeyboardInputMode()
            try {
                focusRequester.requestFocus()
            } catch (cause: Exception) {
                // A failed focus request is only logged, on the IO dispatcher, and the scroll that
                // already happened stays in place.
                withContext(Dispatchers.IO) {
                    cause.scrollToItemError()
                }
            }
        }
    }
}

/**
 * Logs at warn level with the throwable attached, so the stack trace is kept.
 */
private fun Throwable.scrollToItemError() = Logger.warn(this) { "The list item scrolled to could not take focus" }
