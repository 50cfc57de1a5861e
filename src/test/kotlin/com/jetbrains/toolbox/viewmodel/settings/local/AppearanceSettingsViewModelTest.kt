package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.settings.BackgroundEffects
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.Theme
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

    private val windows = object : WindowManager {
        override val windowState = MutableStateFlow(WindowState.Closed)
        override suspend fun showWindow() {}
        override suspend fun hideWindow() {}
        override suspend fun closeWindow() {}
    }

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
    fun `appearance and behaviour choices are saved and shown again after a restart`() {
        val hotkey = Hotkey(InputKey.Ctrl, InputKey.Shift, InputKey.T)
        withModel(settingsAt(path)) { model ->
            model.onAutostartChange(false)
            model.onThemeChange(Theme.Dark)
            model.onLanguageChange(UILanguage.entries.last())
            model.onBackgroundEffectsChange(BackgroundEffects.TurnOff)
            model.onUpdateAppAutomaticallyChange(false)
            model.onHotkeyValueChanged(hotkey)
            model.onScaleChange(1.25f)
        }

        withModel(settingsAt(path)) { model ->
            val state = model.state.value
            assertEquals(false, state.autostart)
            assertEquals(Theme.Dark, state.theme)
            assertEquals(UILanguage.entries.last(), settingsAt(path).settings.value.ui.language)
            assertEquals(BackgroundEffects.TurnOff, state.backgroundEffects)
            assertEquals(false, state.updateAppAutomatically.value)
            assertEquals(hotkey, state.hotkey)
            assertEquals(1.25f, settingsAt(path).settings.value.ui.scale)
        }
    }

    @Test
    fun `the start menu shortcut is offered on Windows only, and a cleared hotkey reads back as none`() {
        val settings = settingsAt(path)
        withModel(settings, Os.Windows) { assertEquals(true, it.state.value.startMenuShortcut) }
        withModel(settings, Os.Linux) { model ->
            assertNull(model.state.value.startMenuShortcut)
            model.onHotkeyValueChanged(Hotkey(InputKey.Alt, InputKey.T))
            model.onHotkeyValueChanged(null)
            assertNull(model.state.value.hotkey)
        }
    }
}
