/*
 * Checks that ThemeManagerImpl's isDarkTheme follows ui.theme in settings stored in a JSON file
 * under a temporary directory.
 */
package com.jetbrains.toolbox.theme

import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.SettingsStorage
import com.jetbrains.toolbox.settings.Theme
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

class ThemeManagerTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the window theme follows the appearance setting`() = runBlocking<Unit> {
        val settings = SettingsManagerImpl(SettingsStorage(dir.toOkioPath() / ".settings.json", FileSystem.SYSTEM))
        // The theme is set before the manager exists, so the manager's first value must already be
        // dark.
        settings.updateSettings { it.copy(ui = it.ui.copy(theme = Theme.Dark)) }
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            val themes = ThemeManagerImpl(settings, scope)
            assertTrue(themes.isDarkTheme().value)

            settings.updateSettings { it.copy(ui = it.ui.copy(theme = Theme.Light)) }
            // The change reaches the manager through its own scope, so the test waits up to five
            // seconds for a false value.
            withTimeout(5.seconds) { themes.isDarkTheme().first { !it } }
        } finally {
            // Stops the manager's coroutines so they don't outlive the test.
            scope.cancel()
        }
    }
}
