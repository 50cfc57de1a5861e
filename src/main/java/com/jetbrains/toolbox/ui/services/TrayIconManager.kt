/*
 * Keeps at most one tray icon in a state flow and derives visibility and initialization status
 * from it. init stores the factory and creates the first icon, so it must run before show; hide
 * clears the icon. The initialization state follows whichever icon is current and reads
 * NON_INITIALIZED while none is shown.
 */
package com.jetbrains.toolbox.ui.services

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.desktop.tray.TrayIcon
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

class TrayIconManager(private val coroutineScope: CoroutineScope) {

    private val trayIcon = MutableStateFlow<TrayIcon?>(null)

    val visible: StateFlow<Boolean> = trayIcon.mapState { it != null }

    /**
     * Collected eagerly, so the latest state is already held when a caller starts waiting.
     */
    private val initializationState =
        trayIcon
            .flatMapLatest { it?.trayInitializationState ?: flowOf(TrayIcon.State.NON_INITIALIZED) }
            .stateIn(coroutineScope, SharingStarted.Eagerly, TrayIcon.State.NON_INITIALIZED)

    private lateinit var trayIconFactory: () -> TrayIcon

    internal fun init(factory: () -> TrayIcon): TrayIcon {

        trayIconFactory = factory

        show()

        return trayIcon.value!!
    }

    fun show() {
        // Replaces any current icon without hiding it.
        trayIcon.value = trayIconFactory.invoke()
    }

    fun hide() {
        // Only valid while an icon is shown.
        trayIcon.value!!.hide()
        trayIcon.value = null
    }

    suspend fun awaitIsTrayIconInitialized(trayIconInitializationTimeout: Duration): Boolean =
        withTimeoutOrNull(trayIconInitializationTimeout) {
            initializationState.firstOrNull { state -> state == TrayIcon.State.INITIALIZED } != null
        } ?: false
}
