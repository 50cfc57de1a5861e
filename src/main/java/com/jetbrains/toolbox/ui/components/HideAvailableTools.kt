/*
 * Inverts the stored displayAvailableTools flag; update applies the copy atomically to the storage
 * flow.
 */
package com.jetbrains.toolbox.ui.components

import kotlinx.coroutines.flow.update
import com.jetbrains.toolbox.settings.StorageManager

fun hideAvailableToolsInStorage(storageManager: StorageManager) {
    storageManager.storage.update {
        it.copy(
            displayAvailableTools = !it.displayAvailableTools
        )
    }
}
