/*
 * Logs a window-closed counter, tagged with the name of the window's id, for each chat dialog or
 * quick chat popup window entity once its watch ends.
 */
package com.jetbrains.toolbox.ai.chat.telemetry

import com.jetbrains.toolbox.ai.chat.ui.chatDialogId
import com.jetbrains.toolbox.ai.chat.ui.quickChatPopupId
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.window.WindowEntity
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

/** Reports when a chat window closes; the chat windows report their showing themselves. */
class ChatWindowStatisticsSender(scope: CoroutineScope, statisticsManager: StatisticsManager) {
    init {
        scope.launch {
            WindowEntity.each()
                .filter { it.id == chatDialogId || it.id == quickChatPopupId }
                .launchOnEach { window ->
                    try {
                        // The coroutine only waits; its cancellation is what triggers the close
                        // log in the finally block.
                        awaitCancellation()
                    } finally {
                        // A finally block runs on any cancellation, so the counter is also logged
                        // when the scope itself ends.
                        statisticsManager.logger.log(Fus.Counters.WindowManagement.windowClosedEvent, window.id.name)
                    }
                }
        }
    }
}
