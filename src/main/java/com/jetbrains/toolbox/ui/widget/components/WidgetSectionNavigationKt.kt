@file:JvmName("WidgetSectionNavigationKt")

package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.ui.widget.model.SectionId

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
