/*
 * Checks two rules of the local appearance settings. The start menu shortcut setting exists only
 * when the OS is Windows, and clearing the hotkey leaves no hotkey in the state. withModel builds
 * the view model with a stub window manager, an empty locked-settings list and the given OS. It
 * runs the block without suspending and then cancels the scope.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.window.WindowState
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

class AppearanceSettingsViewModelTest {
    @TempDir
    lateinit var dir: Path

    private val path get() = dir.toOkioPath() / ".settings.json"

    /**
     * A window that reports Closed and ignores show, hide and close requests.
     */
    private val windows = object : WindowManager {
        override val windowState = MutableStateFlow(WindowState.Closed)
        override suspend fun showWindow() {}
        override suspend fun hideWindow() {}
        override suspend fun closeWindow() {}
    }

    /**
     * Os defaults to Linux. The block is not suspending, so it reads state values right after
     * calling the handlers, with no waiting.
     */
    private fun <T> withModel(settings: SettingsManager, os: Os = Os.Linux, block: (LocalAppearanceSettingsViewModel) -> T): T {
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            return block(LocalAppearanceSettingsViewModel(IntellijPreferenceManager(scope), settings,
                LockedSettingsProvider(emptyList()), RecordingStatistics(), os, scope, windows))
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun `the start menu shortcut is offered on Windows only, and a cleared hotkey reads back as none`() {
        val settings = settingsAt(path)
        // The value is true on Windows, while on Linux the setting is null, meaning it is not
        // offered.
        withModel(settings, Os.Windows) { assertEquals(true, it.state.value.startMenuShortcut) }
        withModel(settings, Os.Linux) { model ->
            assertNull(model.state.value.startMenuShortcut)
            model.onHotkeyValueChanged(Hotkey(InputKey.Alt, InputKey.T))
            // Setting a hotkey first means the later null clears a real value rather than an empty
            // one.
            model.onHotkeyValueChanged(null)
            assertNull(model.state.value.hotkey)
        }
    }
}
