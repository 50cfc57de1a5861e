/*
 * Keeps each window's navigation stack in the application state and rebuilds it later. store turns
 * every screen into a URL through the serializer and saves it with its title DTOs, and restore
 * reverses that. Screens the serializer can't handle become null and are dropped both ways, so a
 * restored stack can be shorter.
 */
package com.jetbrains.toolbox.ui.navigation.route

import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.i18n.dto.toDto
import com.jetbrains.toolbox.i18n.dto.toLocalizableString
import com.jetbrains.toolbox.settings.ApplicationState
import com.jetbrains.toolbox.settings.ApplicationStateManager
import com.jetbrains.toolbox.ui.navigation.ScreenWithTitle

/**
 * Saves navigation stack to the application state.
 */
class NavigationStackStorage(
    private val stateManager: ApplicationStateManager,
    private val screenSerializer: ScreenSerializer,
) {

    fun store(id: WindowId, stack: List<ScreenWithTitle>) {
        val key = id.name
        val value = stack.mapNotNull { option ->
            screenSerializer.serialize(option.screen)?.let {
                ApplicationState.Screen(
                    url = it,
                    title = option.title.toDto(),
                    navigationTitle = option.navigationTitle.toDto(),
                )
            }
        }
        // Adding the pair replaces any earlier stack saved under the same window name, and an
        // empty list is still written.
        stateManager.updateState { it.copy(navigationStacks = it.navigationStacks + (key to value)) }
    }

    /**
     * Returns null when nothing was stored for this window, but an empty list when entries exist
     * and none of them deserialize.
     */
    fun restore(id: WindowId): List<ScreenWithTitle>? {
        return stateManager.state.value.navigationStacks[id.name]?.mapNotNull { screen ->
            screenSerializer.deserialize(screen.url)?.let {
                ScreenWithTitle(
                    screen = it,
                    title = screen.title.toLocalizableString(),
                    navigationTitle = screen.navigationTitle.toLocalizableString(),
                )
            }
        }
    }
}
