package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.flow.update

fun hideAvailableToolsInStorage(storageManager: StorageManager) {
    // The flag is flipped, not cleared, so a second call restores it.
    storageManager.storage.update {
        it.copy(
            displayAvailableTools = !it.displayAvailableTools
        )
    }
}
