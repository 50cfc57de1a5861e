/*
 * Reports window visibility and focus as state flows built from reactive queries over window
 * entities, and turns show, hide and close calls into database transactions. Only the tray widget
 * and main window count. Showing writes a request for the tray widget, while hiding and closing
 * delete the tray widget entity.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.window.WindowState
import fleet.kernel.change
import fleet.kernel.rete.Query
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.map
import fleet.kernel.rete.query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class WindowManagerImpl(scope: CoroutineScope) : WindowManager {
    /**
     * Shown while either entity exists; for example, the main window open on its own still gives
     * Shown.
     */
    private val _windowState = query {
        WindowEntity.all().any { it.id == KnownWindowIds.trayWidget || it.id == KnownWindowIds.mainWindow }
    }.map { isShown -> if (isShown) WindowState.Shown else WindowState.Closed }

    /**
     * Started eagerly in the given scope, so it reports Closed until the query's first value
     * arrives.
     */
    override val windowState: StateFlow<WindowState> = _windowState.asValuesFlow()
        .stateIn(scope, SharingStarted.Eagerly, WindowState.Closed)

    override suspend fun showWindow() {
        change {
            WindowShowRequestEntity.requestShow(KnownWindowIds.trayWidget)
        }
    }

    /**
     * Hiding is the same as closing.
     */
    override suspend fun hideWindow() {
        closeWindow()
    }

    /**
     * Unlike windowState, one of the two windows must be focused, not merely present.
     */
    private val _isWindowFocused: Query<Any, Boolean> = query {
        WindowEntity.all()
            .filter { it.id == KnownWindowIds.trayWidget || it.id == KnownWindowIds.mainWindow }
            .any { it.isFocused }
    }

    val isWindowFocused: StateFlow<Boolean> = _isWindowFocused.asValuesFlow()
        .stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * getOrNull makes this a no-op when the tray widget is absent.
     */
    override suspend fun closeWindow() {
        change {
            WindowEntity.getOrNull(KnownWindowIds.trayWidget)?.delete()
        }
    }
}
