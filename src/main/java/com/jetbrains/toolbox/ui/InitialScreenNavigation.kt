package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen

/**
 * Navigates to the initial screen if needed.
 *
 * Nothing happens if the initial screen is the Main screen or is already the current one.
 *
 * @param initialScreen The screen to navigate to initially
 * @param navigator The application's navigation controller
 */
internal suspend fun ensureInitialScreen(
    initialScreen: Screen,
    navigator: Navigator,
) {
    // Main is never navigated to here. Comparing against the current screen avoids navigating
    // again to the screen already shown.
    if (initialScreen != Screen.Main && navigator.current.value != initialScreen) {
        navigator.navigate(initialScreen)
    }
}
