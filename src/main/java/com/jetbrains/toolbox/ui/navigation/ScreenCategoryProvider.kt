package com.jetbrains.toolbox.ui.navigation

/**
 * A mapping from one [Screen] to its [ScreenCategory].
 */
interface ScreenCategoryProvider {
    /** Maps a screen to its category, or null when this provider has nothing to say about [screen]. */
    fun resolve(screen: Screen): ScreenCategory?
}
