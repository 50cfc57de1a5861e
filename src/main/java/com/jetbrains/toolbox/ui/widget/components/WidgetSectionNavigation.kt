package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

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
