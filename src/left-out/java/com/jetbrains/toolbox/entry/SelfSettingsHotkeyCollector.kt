/*
 * Copies the UI hotkey from each emitted settings value into the global hotkey, keeping the
 * shortcut in step with settings.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.settings.SelfSettings
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class SelfSettingsHotkeyCollector(
    private val globalHotkey: GlobalHotkey
) : FlowCollector<SelfSettings> {
    @Throws(CancellationException::class)
    override suspend fun emit(selfSettings: SelfSettings) {
        globalHotkey.setHotkey(selfSettings.ui.hotkey)
    }
}
