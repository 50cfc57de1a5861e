package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.ui.widget.model.SectionId

/**
 * Per-section view onto the shared [WidgetNavigationState]. Owns focus requesters
 * keyed by element key for this section and drives [WidgetNavigationState.focusedElementKey].
 */
class WidgetSectionNavigation internal constructor(
    private val navState: WidgetNavigationState?,
) {
    /**
     * One requester per element key, kept for the life of this instance so a key's requester stays
     * stable across recompositions.
     */
    private val focusRequesters: MutableMap<Any, FocusRequester> = mutableMapOf()

    internal fun focusRequesterFor(key: Any): FocusRequester =
        focusRequesters.getOrPut(key) { FocusRequester() }

    /**
     * Marks a focusable as the navigation target for [key]. On focus-in, sets
     * [WidgetNavigationState.focusedElementKey] to [key]; on focus-out, clears it
     * back to null if it still matches this key.
     */
    fun navigationTarget(key: Any): Modifier = Modifier
        .focusRequester(focusRequesterFor(key))
        .onFocusChanged { state ->
            if (!state.isFocused && !state.hasFocus) {
                // Clear only if this key still owns the slot, so a focus-in already recorded for
                // another key is not wiped.
                if (navState?.focusedElementKey == key) {
                    navState?.focusedElementKey = null
                }
            } else {
                // hasFocus also covers a focused descendant, so a container holding focus stays
                // the target.
                navState?.focusedElementKey = key
            }
        }

    /**
     * Drops focus-requester entries whose keys are not in [validKeys].
     */
    internal fun retainOnly(validKeys: Set<Any>) {
        // Removing keys from the map's key view drops their requesters too.
        focusRequesters.keys.retainAll(validKeys)
    }
}

/**
 * Remembers a [WidgetSectionNavigation] bound to the current [LocalWidgetNavigation] state.
 * Pass it to [RegisterSectionNavigation].
 */
@Composable
fun rememberWidgetSectionNavigation(): WidgetSectionNavigation {
    val navState = LocalWidgetNavigation.current
    // Keyed on navState: a new state gets a fresh instance with no leftover requesters.
    return remember(navState) {
        WidgetSectionNavigation(navState = navState)
    }
}

/**
 * Registers this section's [elements] with the parent [WidgetNavigationState] and
 * scopes the registration to the section's composition: the entry is
 * unregistered when the section leaves the composition.
 *
 * Also drops [nav]'s focus-requester entries for keys that are no longer part of
 * [elements].
 */
@Composable
fun RegisterSectionNavigation(
    nav: WidgetSectionNavigation,
    sectionKey: SectionId,
    elements: List<NavigableElement>,
) {
    val navState = LocalWidgetNavigation.current
    // Duplicate keys collapse into one entry.
    val validKeys = remember(elements) { elements.mapTo(HashSet()) { it.key } }
    DisposableEffect(validKeys) {
        nav.retainOnly(validKeys)
        onDispose { }
    }
    // When navState or sectionKey changes, the old key is unregistered from the old state.
    DisposableEffect(navState, sectionKey) {
        onDispose { navState?.unregister(sectionKey) }
    }
    // Runs after every successful composition, so the registered list always reflects the latest
    // elements.
    SideEffect {
        navState?.register(sectionKey, elements)
    }
}
