package com.jetbrains.toolbox.ai.chat.ui

import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.isStationMode
import com.jetbrains.toolbox.window.GlobalHotkeyEntity
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Binds the quick chat popup to the AI chat hotkey of the settings while the AI chat is shown and quick chat is
 * enabled; the service is only created on the first press.
 */
class AiChatUiInitializer(
    settingsManager: SettingsManager,
    quickAIChatService: Lazy<QuickAIChatService>,
    scope: CoroutineScope,
) {
    init {
        scope.launch {
            settingsManager.settings
                .map { (it.internal.showAiChat && it.internal.isStationMode) to it.internal.aiChatHotkey }
                .distinctUntilChanged()
                .collectLatest { (enabled, hotkey) ->
                    if (!enabled || hotkey.isBlank()) return@collectLatest
                    val entity = change {
                        GlobalHotkeyEntity.new(this, hotkey, FusEnums.GlobalShortcutActions.SHOW_QUICK_ACCESS) {
                            quickAIChatService.value.showSpotlightPopup()
                        }
                    }
                    try {
                        awaitCancellation()
                    } finally {
                        withContext(NonCancellable) { change { delete(entity) } }
                    }
                }
        }
    }
}
