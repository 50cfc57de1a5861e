package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.decorations.HighlightController

interface MainWindowManager {
    /**
     * The main window's navigator while the window is open, else null.
     */
    val navigator: Navigator?

    val highlightController: HighlightController

    /**
     * Opens the main window on [screen] (the initial screen when null), or brings the open one
     * forward.
     */
    @Deprecated("Request the window with WindowShowRequestEntity.requestShow(KnownWindowIds.mainWindow)")
    suspend fun showMainWindow(screen: Screen? = null, minimized: Boolean = false)
}
