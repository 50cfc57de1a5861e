/*
 * Flow collector that ignores each emitted index and refreshes notifications from the holder's
 * current local entries.
 */
package com.jetbrains.toolbox.intellij

import kotlinx.coroutines.flow.FlowCollector

private class LocalEntriesCollector<T>(private val notifier: IntelliJUpdateNotifier) :
    FlowCollector<Int> {
    override suspend fun emit(index: Int) {
        notifier.updateNotifications(notifier.modelHolder.model.value.localEntries)
    }
}
